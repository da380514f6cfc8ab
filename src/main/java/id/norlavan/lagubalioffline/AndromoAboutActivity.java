package id.norlavan.lagubalioffline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        toolbar = findViewById(R.id.toolbar);
        // With no toolbar the theme's own action bar, if it has one, is what getSupportActionBar
        // returns below, so the next block may still run.
        if (toolbar != null)
            setSupportActionBar(toolbar);
        else
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");

        final ActionBar actionBar = getSupportActionBar();
        if(null != actionBar) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title format receives the app name as its single argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        final TextView textView = findViewById(R.id.app_version);
        // The text passes through Html.fromHtml, so markup in the format string is rendered rather
        // than shown as literal tags.
        if (textView != null) textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getVersionName(this))));

        final TextView textDeveloper = findViewById(R.id.app_developer);
        if (textDeveloper != null) {
            // The bold tags take effect only because the formatted string is parsed by
            // Html.fromHtml.
            textDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Android Developer</b>")));
            textDeveloper.setVisibility(View.VISIBLE);
        }

        final TextView textBuild = findViewById(R.id.build_version);
        if (textBuild != null) textBuild.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        final TextView textCopyright = findViewById(R.id.copyright);
        if (textCopyright != null) textCopyright.setText(getString(R.string.about_dialog_copyright, "2019"));
        final View viewAnalyticsNotice = findViewById(R.id.analytics_notice);
        // GONE rather than INVISIBLE, so a hidden notice leaves no empty gap in the layout.
        if (viewAnalyticsNotice != null) viewAnalyticsNotice.setVisibility(AnalyticsManager.isActive() ? View.VISIBLE : View.GONE);

        final View viewAboutSeparator = findViewById(R.id.about_separator);
        // The separator is forced visible while the branding, logo, banner and custom-text views
        // below are all removed from the layout.
        if (viewAboutSeparator != null) viewAboutSeparator.setVisibility(View.VISIBLE);
        final View viewAboutAndromo = findViewById(R.id.about_andromo);
        if (viewAboutAndromo != null) viewAboutAndromo.setVisibility(View.GONE);
        final View viewAndromoLogo = findViewById(R.id.andromo_logo);
        if (viewAndromoLogo != null) viewAndromoLogo.setVisibility(View.GONE);
        final View viewAndromoBanner = findViewById(R.id.andromo_banner);
        if (viewAndromoBanner != null) viewAndromoBanner.setVisibility(View.GONE);
        final TextView viewCustomText = findViewById(R.id.custom_text);
        if (viewCustomText != null) viewCustomText.setVisibility(View.GONE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The home item is the up arrow enabled in onCreate; finishing returns to the previous
            // screen, and the superclass is still called afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final StringBuilder screenName = new StringBuilder();
        screenName.append("About ").append(getString(R.string.app_name));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }
}
