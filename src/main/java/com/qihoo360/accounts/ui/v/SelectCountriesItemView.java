/*
 * Shows the country saved in shared preferences as "name code" and gives callers that country's
 * dialing code and phone pattern. A tap on the item calls showView("select_countries", null).
 * updateCountryInfo must run before either getter is used while the view is shown, because only
 * readCountry sets mCountry. When the view is GONE or INVISIBLE, both getters return fixed
 * defaults and never touch mCountry.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.ui.model.AddAccountsUtils;
import com.qihoo360.accounts.ui.model.Country;

public class SelectCountriesItemView extends BaseUsercenterLayout implements View.OnClickListener {

    private Country mCountry;

    private TextView mCountryCode;

    public SelectCountriesItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(this);
    }

    private void readCountry() {
        mCountry = AddAccountsUtils.getSharedprefrencesCountry(this.getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Reads the preferences again on every call, so the label shows whatever country is stored
     * now. For example, name "China" and code "+86" display as "China +86".
     */
    public void updateCountryInfo() {
        readCountry();
        mCountryCode = (TextView) findViewById(R.id.qihoo_accounts_select_country_show);
        mCountryCode.setText(mCountry.getCountryName() + " " + mCountry.getCountryCode());
    }

    @Override
    public void onClick(View v) {
        showView("select_countries", null);
    }

    public String getCountryCode() {
        return getVisibility() != View.GONE && getVisibility() != View.INVISIBLE ? mCountry.getCountryCode() : "+86";
    }

    public String getPattern() {
        return getVisibility() != View.GONE && getVisibility() != View.INVISIBLE ? mCountry.getPattern()
                : "\\s*[0-9]{11}";
    }

}
