/*
 * Lists the account's current permits and passes, fetched from the server, and lets the user buy a
 * pass or open one. onStart sends a GET request with the session token while a blocking progress
 * dialog shows. The reply is handled on the UI thread: its info field is parsed into
 * PermitAndPassGson items for PermitZoneAdapter, and the empty-list notice is toggled. Tapping a
 * contract pass opens its zone in MainActivity, and tapping any other pass shows a QR code. The
 * buy button opens PassesListDialog, whose dismissal leads either to wallet setup or to a list
 * refresh.
 */
package com.garrovik.mobileapp.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.synerex.libs.sys.utils.webservice.RequestSender;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.ParkingZone;
import com.garrovik.mobileapp.data.PermitAndPassGson;
import com.garrovik.mobileapp.utils.DateFormatter;
import com.garrovik.mobileapp.utils.webservice.Updater;
import com.garrovik.mobileapp.webservice.Session;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class PermitsFragment extends Fragment {
  /**
   * Value of the request's action parameter; INFO_TAG names the reply field that holds the JSON
   * array of items.
   */
  private final static String ACTION = "current_permits_and_passes";// web service action.
  private final static String INFO_TAG = "info";// web service tag.

  /**
   * Set in onCreateView from the cast host; used to open zones and the wallet setup screen.
   */
  private MainActivity activity;
  private LinearLayout fragmentView;
  private ListView permitsListv;
  /**
   * Kept so that the adapter can inflate rows with the fragment's inflater.
   */
  private LayoutInflater inflater;
  private PermitZoneAdapter permitZoneAdapter;
  /** Dialog for stop progress. */
  private ProgressDialog progressDialog;
  private TextView noInformationTxtv;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    activity = (MainActivity) getActivity();
    this.inflater = inflater;
    fragmentView = (LinearLayout) inflater.inflate(R.layout.permits_fragment, container, false);
    initControls();

    return fragmentView;
  }//onCreateView

  @Override
  public void onStart() {
    super.onStart();
    // Runs on every start, so returning to the fragment reloads the list from the server.
    updatePermitsAndPassesList();
  }//onStart

  /**
   * Send request for get passes.
   */
  private void updatePermitsAndPassesList() {
    RequestSender requestSender = new RequestSender(getContext());
    requestSender.setUrl(Garrovik.getServerUri());
    requestSender.setDelegate(new RequestSender.Delegate() {
      @Override
      public void requestSenderResult(final String response) {
        // The callback may arrive after the fragment is detached; getActivity is then null and the
        // reply is dropped.
        Activity a = getActivity();
        if (a == null)    return;
        a.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            progressDialog.dismiss();
            try {
              JSONObject jsonObject = new JSONObject(response);
              Updater.logErrorService(this, getContext(), jsonObject);
              // Success needs a result field equal to the string "1"; any other reply only closes
              // the dialog and leaves the list as it was.
              boolean success = jsonObject.has("result") && (jsonObject.getString("result").compareTo("1") == 0);

              if (success) { // data output
                JSONObject srvData = new JSONObject(response);

                List<PermitAndPassGson> permitsAndPasses = null;
                if (srvData.has(INFO_TAG)) { // usual data
                  String json = srvData.getString(INFO_TAG);

                  if (json != null) {
                    if (!json.isEmpty()) {// not empty data
                      // The anonymous TypeToken subclass keeps the generic type, so Gson builds
                      // PermitAndPassGson objects rather than plain maps.
                      Type type = new TypeToken<ArrayList<PermitAndPassGson>>() {
                      }.getType();
                      permitsAndPasses = new GsonBuilder().create().fromJson(json, type);
                    }
                  }
                }
                // A missing, null or empty info field leaves permitsAndPasses null, and setItems then clears
                // the list, so the empty notice is shown.
                permitZoneAdapter.setItems(permitsAndPasses);
                listViewIsEmptyNotice(permitZoneAdapter.isEmpty());
              }//if
            } catch (Exception ex) {
              ex.printStackTrace();
              Log.e("com.garrovik.mobileapp", getClass().getName() + " -> requestSenderResult " + ex.toString());
              Toast.makeText(getContext(), "Data parse error", Toast.LENGTH_LONG).show();
            }//try
          }//Runnable.run()
        });
      }//requestSenderResult()

      @Override
      public void requestSenderError(final String error) {
        // Same detach check as for a result.
        Activity a = getActivity();
        if (a == null)    return;
        a.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Log.e("com.garrovik.mobileapp", getClass().getName() + " -> requestSenderError " + error);
            progressDialog.dismiss();
            Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
          }//Runnable.run()
        });
      }//requestSenderError()
    });

    Session session = Session.getInstance();
    // Without a session that holds a non-empty token, nothing is sent and no dialog is shown, so
    // the list keeps its previous contents.
    if (session != null) {
      if (session.token != null) {
        if (!session.token.isEmpty()) {
          HashMap<String, String> params = new HashMap<String, String>();
          params.put("action", ACTION);
          params.put("token", session.token);
          // A start while the previous request is still pending closes its dialog first, so that
          // no dialog is left without a reference.
          if (progressDialog != null)    progressDialog.dismiss();
          // Not cancelable, so the user waits until the result or error callback, or onDestroy,
          // dismisses it.
          progressDialog = ProgressDialog.show(getContext(), "Permits & Passes", "Updating...", false, false);
          requestSender.sendGetRequest(RequestManager.getGetRequestFromParams(params));
        }
      }
    }
  }//updatePermitsAndPassesList

  private void initControls() {
    noInformationTxtv = fragmentView.findViewById(R.id.no_information_txt_view);
    noInformationTxtv.setText(getString(R.string.no_permits_available_for_account));
    permitsListv = fragmentView.findViewById(R.id.permits_listv);
    // Created once per view and refilled by each successful reply.
    permitZoneAdapter = new PermitZoneAdapter(getActivity(), R.layout.permit_item);
    permitsListv.setAdapter(permitZoneAdapter);

    Button buyPassBtn = fragmentView.findViewById(R.id.buy_pass);
    buyPassBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startPassesListDialog();
      }
    });//OnClickListener()
  }//initControls

  private void startPassesListDialog() {
    final PassesListDialog passesDialog = new PassesListDialog(getContext());
    passesDialog.setCancelable(true);
    passesDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {//OnDismissListener
      @Override
      public void onDismiss(DialogInterface dialog) {
        // Payment setup is checked first, so when both flags are set the list is not refreshed
        // here; instead MainActivity.openPermitsAndPasses is called once wallet setup is
        // dismissed.
        if(passesDialog.isAskingForPaymentSourceSetup()) {
          WalletSetupFragment newFragment = new WalletSetupFragment();// creating a new fragment
          newFragment.setOnDismissDelegate(new WalletSetupFragment.OnDismissCallback(){

            @Override
            public void onDismiss() {
              activity.openPermitsAndPasses();
            }
          });

          Bundle bundle = new Bundle();
          // Tells WalletSetupFragment to use the DIRECT payment source, passed by its numeric code
          // under PAYMENT_TYPE.
          bundle.putInt("PAYMENT_TYPE", ParkingZone.EPaymentSource.DIRECT.getCode());
          newFragment.setArguments(bundle);
          if(activity != null) {
            activity.resetAllControlButtons();
            activity.mainLayoutFragment(true, newFragment);
          }
        }else if(passesDialog.isAskingForUpdateList()) {
          updatePermitsAndPassesList();
        }//if
      }//onDismiss
    });//OnDismissListener

    // Cancelable, so a back press also reaches the dismiss listener, where the dialog's two flags
    // decide what follows.
    passesDialog.show();
  }//startPassesListDialog

  /**
   * Shows exactly one of the two views: true hides the list and shows the notice text.
   */
  private void listViewIsEmptyNotice(boolean notice) {
    permitsListv.setVisibility(notice ? View.GONE : View.VISIBLE);
    noInformationTxtv.setVisibility(notice ? View.VISIBLE : View.GONE);
  }//listViewIsEmptyNotice

  private void showPassDetails(PermitAndPassGson permitAndPass) {
    QRCodeWriter qrCodeWriter = new QRCodeWriter();
    BitMatrix bitMatrix;
    try {
      // The QR content is "mPay:" followed by the pass id, and Locale.US keeps the digits ASCII on
      // any device locale; 512 by 512 is only the requested size, so the real size is read back
      // from the matrix.
      bitMatrix = qrCodeWriter.encode(String.format(Locale.US, "mPay:%d", permitAndPass.id), BarcodeFormat.QR_CODE, 512, 512);
    } catch (WriterException e) {
      e.printStackTrace();
      Toast.makeText(getContext(), "Failed to create QR code", Toast.LENGTH_LONG).show();
      return;
    }

    int width = bitMatrix.getWidth();
    int height = bitMatrix.getHeight();
    int[] pixels = new int[width * height];
    // Pixels are row-major with stride width; for a width of 512, module (3, 2) goes to index
    // 2*512 + 3 = 1027.
    for (int y = 0; y < height; y++) {
      int currentOffset = y * width;
      for (int x = 0; x < width; x++) {
        pixels[currentOffset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
      }//for x
    }//for y

    Bitmap qrcode = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    qrcode.setPixels(pixels, 0, width, 0, 0, width, height);

    ImageView qrcodeImg = new ImageView(getContext());
    qrcodeImg.setImageBitmap(qrcode);
    // Not cancelable, so only the OK button, whose handler does nothing, closes it.
    new AlertDialog.Builder(getContext())
        .setView(qrcodeImg)
        .setCancelable(false)
        .setTitle("Pass information")
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) { }
        })
        .show();
  }//showPassDetails

  private void openParkingFragment(PermitAndPassGson permitAndPassGson) {
    if (activity != null)   activity.openCurrentPermitZone(permitAndPassGson);
  }//openParkingFragment

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Empties the adapter and closes a still-showing progress dialog, so that a pending request's
    // dialog does not stay on screen after the fragment ends.
    if (permitZoneAdapter != null) {
      permitZoneAdapter.destroy();
    }
    permitZoneAdapter = null;

    if (progressDialog != null) {
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    }//if
  }//onDestroy

  /** Adapter for one zone. */
  private class PermitZoneAdapter extends ArrayAdapter<PermitAndPassGson> {
    private Context context;
    private int resource;
    /**
     * item and itemLayout hold only the row bound most recently by getView; timeStart and timeEnd
     * are scratch values used by fillItem.
     */
    private PermitAndPassGson item;
    private LinearLayout itemLayout;
    private String timeStart;
    private String timeEnd;
    /**
     * One listener shared by all rows; it finds a row's item through the position stored as the
     * row's tag in getView.
     */
    private View.OnClickListener itemClickListener;

    PermitZoneAdapter(Context context, int resource) {
      super(context, resource);
      this.context = context;
      this.resource = resource;
      if (itemClickListener == null) {
        itemClickListener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            int pos = (int) v.getTag();
            PermitAndPassGson permitAndPassGson = getItem(pos);
            if(permitAndPassGson != null) {
              // Contract passes open their zone in MainActivity, and every other item shows its QR
              // code.
              if(permitAndPassGson.isContractPass) {
                openParkingFragment(permitAndPassGson);
              }else{
                showPassDetails(permitAndPassGson);
              }
            }
          }
        };
      }
    }

    private void fillItem(PermitAndPassGson item, LinearLayout layout) {
      // Stays null when item is null, so the address then shows the n_a text.
      String address = null;

      TextView nameTxtv = layout.findViewById(R.id.name_txtv);
      TextView addressTxtv = layout.findViewById(R.id.address_txtv);
      LinearLayout sunday = layout.findViewById(R.id.sunday_lyt);
      LinearLayout monday = layout.findViewById(R.id.monday_lyt);
      LinearLayout tuesday = layout.findViewById(R.id.tuesday_lyt);
      LinearLayout wednesday = layout.findViewById(R.id.wednesday_lyt);
      LinearLayout thursday = layout.findViewById(R.id.thursday_lyt);
      LinearLayout friday = layout.findViewById(R.id.friday_lyt);
      LinearLayout saturday = layout.findViewById(R.id.saturday_lyt);
      LinearLayout holiday = layout.findViewById(R.id.holiday_lyt);
      TextView time = layout.findViewById(R.id.time_txtv);
      View timeSection = layout.findViewById(R.id.time_section);
      View oneTimePassIcon = layout.findViewById(R.id.one_time_pass_icon);

      if (item != null) {
        nameTxtv.setText(item.name);
        if(item.isContractPass) {
          timeSection.setVisibility(View.VISIBLE);
          oneTimePassIcon.setVisibility(View.GONE);

          // from and to are packed 24-hour HHmm integers; padding to four digits makes 930 into
          // "0930", shown as "09:30 AM", and 1230 is shown as "12:30 PM".
          timeStart = String.format(Locale.US, "%04d", item.from);
          timeEnd = String.format(Locale.US, "%04d", item.to);

          timeStart = DateFormatter.getTime(DateFormatter.getTime(timeStart, "HHmm").getTime(), "hh:mm a");
          timeEnd = DateFormatter.getTime(DateFormatter.getTime(timeEnd, "HHmm").getTime(), "hh:mm a");
          time.setText(timeStart + "\n" + timeEnd);
        }else{
          timeSection.setVisibility(View.GONE);
          oneTimePassIcon.setVisibility(View.VISIBLE);
        }

        // With null or empty days every day is gray, so a recycled row keeps no colours of an
        // earlier item.
        List<Integer> days = item.days != null ? item.days : new ArrayList<Integer>();

        int orangeColor = context.getResources().getColor(R.color.orange_color);
        int grayColor = context.getResources().getColor(R.color.gray_color);

        // Day codes run from 1 for Monday to 7 for Sunday, with 8 for holidays; listed days are
        // orange and the rest gray, so days [1, 5] colour only Monday and Friday.
        monday.setBackgroundColor(days.contains(1) ? orangeColor : grayColor);
        tuesday.setBackgroundColor(days.contains(2) ? orangeColor : grayColor);
        wednesday.setBackgroundColor(days.contains(3) ? orangeColor : grayColor);
        thursday.setBackgroundColor(days.contains(4) ? orangeColor : grayColor);
        friday.setBackgroundColor(days.contains(5) ? orangeColor : grayColor);
        saturday.setBackgroundColor(days.contains(6) ? orangeColor : grayColor);
        sunday.setBackgroundColor(days.contains(7) ? orangeColor : grayColor);
        holiday.setBackgroundColor(days.contains(8) ? orangeColor : grayColor);
        address = item.address;
      }

      addressTxtv.setText(address == null || address.isEmpty() ? getString(R.string.n_a) : address);
    }//fillItem

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      item = getItem(position);

      if (convertView == null) {
        // Inflated without a parent; the list later passes this view back as convertView for
        // reuse.
        itemLayout = (LinearLayout) inflater.inflate(resource, null);
      } else {
        itemLayout = (LinearLayout) convertView;
      }//if

      // A null item leaves the row unfilled, keeping any tag and listener it had as a recycled
      // row.
      if (item != null) {
        fillItem(item, itemLayout);
        // The position tag is what the shared click listener reads back.
        itemLayout.setTag(position);
        itemLayout.setOnClickListener(itemClickListener);
      }//if

      return itemLayout;
    }//getView

    public void setItems(List<PermitAndPassGson> items) {
      // Clearing first means null or an empty list leaves the adapter empty; since ArrayAdapter
      // notifies on change by default, the list redraws.
      clear();

      if (items != null) {
        if (!items.isEmpty()) {
          for (PermitAndPassGson item : items) {
            add(item);
          }//for
        }//if
      }//if
    }//setItems

    /**
     * Called from onDestroy; empties the adapter and drops the last bound row and item.
     */
    public void destroy() {
      clear();
      itemLayout = null;
      item = null;
    }//destroy
  }//PermitZoneAdapter
}//PermitsFragment
