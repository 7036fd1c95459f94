/*
 * Displays a centered popup titled with the passbook field of a passbook item, plus a close button
 * that dismisses it. The constructor sets the content layout once. Each show call stores the item
 * and sizes and positions the window against the current display size. It then looks up the child
 * views from the inherited root view before handing over to the base class show.
 */
package com.garrovik.mobileapp.gui;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.PassbookItem;
import com.garrovik.mobileapp.utils.gui.DisplayUtil;

public class BarcodePopup extends PopupWindows{

    public static final int WIDTH = 300;
    public static final int HEIDHT = 350;

    private Context context;
    private Button closeBtn;
    private Point displaySize;
    private TextView titleTxtv;
    private ImageView barcodeImgv;
    private TextView barcodeTxtv;
    private PassbookItem passbookItem;

    public BarcodePopup(Context context){
        super(context);
        this.context = context;

        setContentView(R.layout.bardode_popup);

    }

    /**
     * A null item makes the call do nothing, so no popup appears and any previously stored item is
     * kept.
     */
    public void show(View anchor, PassbookItem passbookItem) {
        if(passbookItem != null) {
            this.passbookItem = passbookItem;

            displaySize = DisplayUtil.getSize(context);

            setWidth(WIDTH);
            setHeight(HEIDHT);
            // Centers the popup horizontally: on a 1080-pixel-wide display with a width of 300
            // this gives 540 - 150 = 390.
            setXPos(displaySize.x / 2 - width / 2);
            setYPos(displaySize.y / 2 - height / 2);

            initControls();
            super.show(anchor);
        }
    }

    private void initControls() {

        titleTxtv = rootView.findViewById(R.id.title_txtv);
        closeBtn = rootView.findViewById(R.id.close_btn);
        barcodeImgv = rootView.findViewById(R.id.barcode_imgv);
        barcodeTxtv = rootView.findViewById(R.id.barcode_txtv);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        titleTxtv.setText(passbookItem.passbook);

    }


}
