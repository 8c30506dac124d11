package nl.selsato.app;

/**
 * Colofon page: who made the app.
 */
public class ColofonActivity extends TextPageActivity {

	@Override
	protected int getPageTxtResID() {
		return R.string.page_colofon_txt;
	}
}
