/*
 * Disclaimer screen: gives TextPageActivity the disclaimer text resource.
 */
package nl.selsato.app;

/**
 * Disclaimer page.
 */
public class DisclaimerActivity extends TextPageActivity {

	@Override
	protected int getPageTxtResID() {
		return R.string.page_disclaimer_txt;
	}
}
