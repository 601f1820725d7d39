// Stand-in for the Zendesk Guide SDK's HelpCenterActivity: lists the local help center's articles of the chosen categories.
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zendesk.configurations.Configuration;

/**
 * Lists article titles from the in-memory LOCAL_ARTICLES map for the category ids the builder
 * passes, and opens a tapped title in ViewArticleActivity; the Zendesk Guide SDK's help center
 * loads its articles from a Zendesk account over the network instead.
 */
public class HelpCenterActivity extends Activity {

    /**
     * The local help center's articles (title, HTML body) by category id; empty unless a test adds some.
     */
    public static final Map<Long, List<Pair<String, String>>> LOCAL_ARTICLES =
            Collections.synchronizedMap(new HashMap<Long, List<Pair<String, String>>>());

    static final String EXTRA_CATEGORY_IDS = "zendesk.category_ids";
    static final String EXTRA_ARTICLE_CONFIG = "zendesk.article_config";

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private long[] categoryIds = new long[0];

        public Builder withArticlesForCategoryIds(long... categoryIds) {
            this.categoryIds = categoryIds != null ? categoryIds : new long[0];
            return this;
        }

        /**
         * Opens the help center; an article screen configuration among configs applies to the
         * articles opened from it.
         */
        public void show(Context context, Configuration... configs) {
            Intent intent = new Intent(context, HelpCenterActivity.class);
            intent.putExtra(EXTRA_CATEGORY_IDS, categoryIds);
            for (Configuration config : configs) {
                if (config instanceof ViewArticleActivity.Config) {
                    intent.putExtra(EXTRA_ARTICLE_CONFIG, config);
                }
            }
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Help Center");
        final List<Pair<String, String>> articles = new ArrayList<>();
        long[] categoryIds = getIntent().getLongArrayExtra(EXTRA_CATEGORY_IDS);
        if (categoryIds != null) {
            for (long categoryId : categoryIds) {
                List<Pair<String, String>> inCategory = LOCAL_ARTICLES.get(categoryId);
                if (inCategory != null) {
                    articles.addAll(inCategory);
                }
            }
        }
        List<String> titles = new ArrayList<>();
        for (Pair<String, String> article : articles) {
            titles.add(article.first);
        }

        ListView list = new ListView(this);
        TextView empty = new TextView(this);
        empty.setText("There are no articles in this section.");
        empty.setPadding(32, 32, 32, 32);
        list.setEmptyView(empty);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ViewArticleActivity.class);
            intent.putExtra(ViewArticleActivity.EXTRA_TITLE, articles.get(position).first);
            intent.putExtra(ViewArticleActivity.EXTRA_BODY, articles.get(position).second);
            intent.putExtra(EXTRA_ARTICLE_CONFIG, getIntent().getSerializableExtra(EXTRA_ARTICLE_CONFIG));
            startActivity(intent);
        });
        FrameLayout root = new FrameLayout(this);
        root.addView(list);
        root.addView(empty);
        setContentView(root);
    }
}
