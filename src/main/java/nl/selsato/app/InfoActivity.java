package nl.selsato.app;

/**
 * Info page: how the app is used.
 */
public class InfoActivity extends TextPageActivity {

	@Override
	protected int getPageTxtResID() {
		return R.string.page_info_txt;
	}
}
