/*
 * Robolectric checks that the About activity shows its message text and that each of its three
 * link views holds exactly one URL span pointing at the expected string resource.
 */
package ixdavel.andriod.notipauser;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Returns the URL of the only URLSpan in the view's text. It fails when there are zero or
     * several spans, and the cast fails when the text is not Spanned.
     */
    private static String link(About about, int id) {
        CharSequence text = ((TextView) about.findViewById(id)).getText();
        URLSpan[] spans = ((Spanned) text).getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, spans.length);
        return spans[0].getURL();
    }

    @Test
    public void aboutShowsItsTextsAndLinks() {
        About about = Robolectric.setupActivity(About.class);
        assertEquals(about.getString(R.string.about_msg), ((TextView) about.findViewById(R.id.tvAboutMsg)).getText().toString());
        assertEquals(about.getString(R.string.parent_website), link(about, R.id.tvWebView));
        // The mail view links to the address resource with a mailto: scheme in front.
        assertEquals("mailto:" + about.getString(R.string.email), link(about, R.id.tvMailView));
        assertEquals(about.getString(R.string.privacy_website), link(about, R.id.tv_privacy));
    }
}
