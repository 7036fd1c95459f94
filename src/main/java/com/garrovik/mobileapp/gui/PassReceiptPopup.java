/*
 * Pops up a receipt for one transaction, centered on the display. It shows the date, parking fee,
 * transaction fee, total, vendor and pass type, plus the admission time when the pass was used.
 * show sizes and places the window, fills the views through initControls and then shows it.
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

import java.util.Locale;

public class PassReceiptPopup extends PopupWindows {

    private static final int WIDTH = 300;
    private static final int HEIGHT = 350;
    private Transaction transaction;
    private Button closeBtn;
    private Context context;

    PassReceiptPopup(Context context) {
        super(context);
        this.context = context;
        this.setContentView(R.layout.pass_receipt_popup);
    }

    /**
     * A null transaction or context returns without showing anything. Otherwise the fields are
     * refilled on each call, so one popup can show different transactions.
     */
    public void show( View rootView, final Transaction item ) {

        if(null == item || null == this.context) {
            return;
        }

        this.transaction = item;

        Point pointSize = DisplayUtil.getSize(this.context);
        this.setWidth(WIDTH);
        this.setHeight(HEIGHT);
        // Centers using the inherited width and height. For example, on a 1080 by 1920 display
        // with width 300 and height 350, the popup goes at x 390, y 785.
        this.setXPos( pointSize.x/2 - width/2 );
        this.setYPos( pointSize.y/2 - height/2 );

        this.initControls();

        super.show(rootView);
    }

    private void initControls() {

        if(null != this.transaction) {

            TextView date = this.rootView.findViewById(R.id.date_txtv);
            this.closeBtn = this.rootView.findViewById(R.id.close_btn);
            TextView amount = this.rootView.findViewById(R.id.amount_txtv);
            TextView fee = this.rootView.findViewById(R.id.transaction_fee_text_view);
            TextView total = this.rootView.findViewById(R.id.total_text_view);
            TextView txtVendor = this.rootView.findViewById(R.id.vendor_txtv);
            TextView txtPassTypname = this.rootView.findViewById(R.id.pas_type_name);
            TextView txtAdmittedAt = this.rootView.findViewById(R.id.admitted_at);

            date.setText(DateFormatter.getTime(this.transaction.datetimeUtc, "MM/dd/yyyy hh:mm a"));
            // Amounts are held in hundredths and shown as dollars, so 1250 gives "$12.50".
            amount.setText(String.format(Locale.US, "$%.2f", this.transaction.parkingFee/100f));
            fee.setText(String.format(Locale.US, "$%.2f", this.transaction.transactionFee/100f));
            total.setText(String.format(Locale.US, "$%.2f", this.transaction.total/100f));
            txtVendor.setText(transaction.vendor);
            txtPassTypname.setText(transaction.passTypeName);
            long admittedAt = transaction.startedAtUtc;
            // A zero startedAtUtc hides the used-pass section and leaves the admission text unset.
            this.rootView.findViewById(R.id.used_pass_section).setVisibility((0 == admittedAt) ? View.GONE : View.VISIBLE);
            if(0 != admittedAt) {
                txtAdmittedAt.setText(DateFormatter.getTime(admittedAt, "MM/dd/yyyy hh:mm a"));
            }
        }

        // closeBtn is looked up only inside the transaction check, and show guarantees that check
        // passes by returning early on a null item.
        this.closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PassReceiptPopup.this.dismiss();
            }
        });
    }
}
