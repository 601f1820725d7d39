// Stand-in for the Zendesk Guide SDK's ViewArticleActivity: shows one help center article, with a contact-us button unless configured away.
package zendesk.support.guide;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import zendesk.configurations.Configuration;

/**
 * Shows a title and HTML body taken straight from intent extras as plain text views, whereas the
 * Zendesk SDK fetches the article from the account and renders it in a web view.
 */
public class ViewArticleActivity extends Activity {

    static final String EXTRA_TITLE = "zendesk.article_title";
    static final String EXTRA_BODY = "zendesk.article_body";

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private boolean contactUsButtonVisible = true;

        public Builder withContactUsButtonVisible(boolean visible) {
            contactUsButtonVisible = visible;
            return this;
        }

        public Configuration config() {
            return new Config(contactUsButtonVisible);
        }
    }

    static final class Config implements Configuration {

        final boolean contactUsButtonVisible;

        Config(boolean contactUsButtonVisible) {
            this.contactUsButtonVisible = contactUsButtonVisible;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String title = getIntent().getStringExtra(EXTRA_TITLE);
        String body = getIntent().getStringExtra(EXTRA_BODY);
        Object config = getIntent().getSerializableExtra(HelpCenterActivity.EXTRA_ARTICLE_CONFIG);
        boolean contactUsVisible = !(config instanceof Config) || ((Config) config).contactUsButtonVisible;
        setTitle(title);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(32, 32, 32, 32);
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(20);
        content.addView(titleView);
        TextView bodyView = new TextView(this);
        bodyView.setText(body != null ? Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT) : "");
        content.addView(bodyView);
        if (contactUsVisible) {
            Button contactUs = new Button(this);
            contactUs.setText("Contact us");
            // The button opens an email app chooser here, unlike the Zendesk SDK, whose contact-us
            // button opens its own request form.
            contactUs.setOnClickListener(v -> startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                            .putExtra(Intent.EXTRA_SUBJECT, title), "Contact us")));
            content.addView(contactUs);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);
    }
}
