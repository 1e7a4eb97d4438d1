package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.ui.model.AddAccountsUtils;
import com.qihoo360.accounts.ui.model.Country;

/**
 * Stand-in for the account SDK's country page (the account SDK is not available): one row per
 * country; a tap saves it and goes back.
 */
public class SelectCountriesView extends BaseUsercenterLayout {

    public SelectCountriesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setTitle(R.string.qihoo_accounts_select_countrys);
        LinearLayout list = (LinearLayout) findViewById(R.id.qihoo_accounts_select_country_list);
        for (final Country country : AddAccountsUtils.COUNTRIES) {
            TextView row = new TextView(getContext());
            row.setPadding(30, 30, 30, 30);
            row.setText(country.getCountryName() + " " + country.getCountryCode());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddAccountsUtils.saveCountry(getContext(), country);
                    backView();
                }
            });
            list.addView(row);
        }
    }
}
