/*
 * Shows the about screen and turns three of its text views into links: the website string as a web
 * URL, the email string as a mail address, and each match of the privacy-policy text as a link to
 * the privacy website.
 */
package ixdavel.andriod.notipauser;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class About extends Activity {
    Activity mainActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        setContentView(R.layout.about);

        RelativeLayout content = findViewById(R.id.content);
        ImageView ivIcon = findViewById(R.id.ivIcon);
        TextView tv_sw_about = findViewById(R.id.tv_sw_about);
        TextView tvVersion = findViewById(R.id.tvVersion);
        TextView tvAboutMsg = findViewById(R.id.tvAboutMsg);

        TextView tvWebView = findViewById(R.id.tvWebView);
        tvWebView.setText(R.string.parent_website);
        Linkify.addLinks(tvWebView, Linkify.WEB_URLS);
        TextView tvMailView = findViewById(R.id.tvMailView);
        tvMailView.setText(R.string.email);
        Linkify.addLinks(tvMailView, Linkify.EMAIL_ADDRESSES);
        TextView tv_privacy = findViewById(R.id.tv_privacy);
        Pattern pattern = Pattern.compile(getString(R.string.privacy_policy));
        // The transform filter returns an empty string, so each link's target is the
        // privacy_website string alone. The privacy_policy text is compiled as a regex, so any
        // special characters in it act as pattern syntax.
        Linkify.addLinks(tv_privacy, pattern, getString(R.string.privacy_website), null, new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher matcher, String s) {
                return "";
            }
        });
    }
}
