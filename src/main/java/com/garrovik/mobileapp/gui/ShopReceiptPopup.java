/*
 * Shows a centred popup with one shop transaction's date, amount and vendor, plus a close button
 * that dismisses it. show sizes and places the popup, fills the views from the transaction and
 * only then opens it; a null transaction or context makes show do nothing.
 */
package com.garrovik.mobileapp.gui;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.Transaction;
import com.garrovik.mobileapp.utils.DateFormatter;
import com.garrovik.mobileapp.utils.gui.DisplayUtil;

public class ShopReceiptPopup extends PopupWindows {

    private static final int HEIDHT = 350;
    private static final int WIDTH = 300;
    private TextView dateTxtv, amountTxtv, vendorTxtv;
    private Button closeBtn;
    private Point displaySize;
    private Transaction transaction;
    private Context context;

    public ShopReceiptPopup(Context context) {
        super(context);

        this.context = context;

        setContentView(R.layout.shop_receipt_popup);
    }

    public void show(View parent, Transaction transaction) {

        if (transaction != null && context != null) {

            this.transaction = transaction;

            displaySize = DisplayUtil.getSize(context);

            setWidth(WIDTH);
            setHeight(HEIDHT);

            // Centres the popup. On a 1080x1920 display with a 300x350 popup, x is 540 - 150 = 390
            // and y is 960 - 175 = 785.
            setXPos(displaySize.x / 2 - width / 2);
            setYPos(displaySize.y / 2 - height / 2);

            initControls();
            super.show(parent);
        }
    }

    private void initControls() {

        if (transaction != null) {

            dateTxtv = rootView.findViewById(R.id.date_txtv);
            closeBtn = rootView.findViewById(R.id.close_btn);
            amountTxtv = rootView.findViewById(R.id.amount_txtv);
            vendorTxtv = rootView.findViewById(R.id.vendor_txtv);

            dateTxtv.setText(DateFormatter.getTime(transaction.datetimeUtc, "MM/dd/yyyy hh:mm a"));

            // total is divided by 100 and shown with two decimals, so 1234 appears as $12.34.
            // String.format uses the default locale, which sets the decimal separator.
            amountTxtv.setText(String.format("$%.2f", transaction.total / 100f));

            vendorTxtv.setText(transaction.vendor);
        }

        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
