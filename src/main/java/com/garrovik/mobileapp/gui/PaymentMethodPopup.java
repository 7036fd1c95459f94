/*
 * Shows a small centred popup offering two payment choices and reports the chosen one through
 * Delegate. Each show call measures the display, sizes and centres the popup, then binds the two
 * rows' click handlers. A click passes WALLET or DIRECT to the delegate, if one is set, and then
 * dismisses the popup.
 */
package com.garrovik.mobileapp.gui;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.LinearLayout;

import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.utils.gui.DisplayUtil;

public class PaymentMethodPopup extends PopupWindows {
  public enum EPayMethod{WALLET, DIRECT};

  /**
   * Fixed popup size, passed to setWidth and setHeight on every show.
   */
  public final static int WIDTH = 280;
  public final static int HEIDHT = 120;

  private LinearLayout walletLyt;
  private LinearLayout directChargeLyt;
  private Point displaySize;
  private Delegate delegate;

  public PaymentMethodPopup(Context context) {
    super(context);
    this.context = context;
    setContentView(R.layout.payment_method_popup);
  }//PaymentMethodPopup

  /**
   * Looks the rows up in rootView, so it needs the content view set by the constructor; show calls
   * it each time, replacing the listeners.
   */
  private void initViews(){
    walletLyt = rootView.findViewById(R.id.wallet_lyt);
    directChargeLyt = rootView.findViewById(R.id.direct_charge_lyt);
    
    walletLyt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if(delegate != null)  delegate.onSelect(PaymentMethodPopup.EPayMethod.WALLET);
        dismiss();
      }
    });

    directChargeLyt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if(delegate != null)  delegate.onSelect(PaymentMethodPopup.EPayMethod.DIRECT);
        dismiss();
      }
    });
  }//initViews

  @Override
  public void show(View anchor) {
    displaySize = DisplayUtil.getSize(context);
    setWidth(WIDTH);
    setHeight(HEIDHT);

    // Centring uses the inherited width and height, read after setWidth and setHeight; if width
    // holds 280 on a 1080-wide display, x is 540 - 140 = 400.
    setXPos(displaySize.x /2 - width/2);
    setYPos(displaySize.y /2 - height/2);
    initViews();

    super.show(anchor);
  }//show

  /**
   * May be set before or after show, because the listeners read delegate only at click time; with
   * none set, a click just dismisses.
   */
  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }

  public interface Delegate{
    void onSelect(PaymentMethodPopup.EPayMethod paymentMethod);
  }
}//PaymentMethodPopup
