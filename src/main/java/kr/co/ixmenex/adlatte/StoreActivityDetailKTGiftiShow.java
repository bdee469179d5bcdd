/*
 * Confirms and carries out a point purchase of one goods item passed in through intent extras.
 * onCreate computes the balance left after the purchase from the stored user_money_remain; the buy
 * button then either refuses with a toast or opens confirmation dialog 0, whose OK starts
 * buyGoods. buyGoods shows a progress dialog and calls the store server on a worker thread through
 * either the GiftiShow XML path or the M12 plain-text path. Each outcome is posted to the UI
 * thread, where a runnable dismisses the progress dialog and shows failure dialog 1 or success
 * dialog 2, and success returns RESULT_OK to the caller.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class StoreActivityDetailKTGiftiShow extends Activity implements View.OnClickListener {
    SharedPreferences prefUserProfile;
    /**
     * Extras from the detail screen: goodsId, goodsName, totalPrice and isGiftiShowMode;
     * totalPrice must parse as an int.
     */
    Bundle extras;
    TextView tvGoodsName;
    TextView tvTotalPrice;
    TextView tvMyPointBefore;
    TextView tvMyPointAfter;
    Button btBuy;
    EditText etPhoneNum;
    boolean isThreadOn;
    /**
     * Shown by buyGoods and dismissed and cleared by the result runnables, so each of them relies
     * on buyGoods having set it first.
     */
    ProgressDialog mDialog = null;
    /**
     * Read by dialog 1's message. It stays unchanged when a reply cannot be parsed, so it can
     * still hold an earlier attempt's code or the initial empty string.
     */
    String errorCode = "";
    /**
     * Computed once in onCreate; a negative value means the purchase is refused.
     */
    int moneyAfter = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.store_detail_kt_giftishow);      
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        
        ((TextView)findViewById(R.id.left_text)).setText(R.string.latte_store_payment_screen);
        
        prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);
        
        extras = getIntent().getExtras();
        
        // findViewById
        tvGoodsName = (TextView) findViewById(R.id.store_detail_kt_giftishow_table_1_tv_goodsname);
        tvTotalPrice = (TextView) findViewById(R.id.store_detail_kt_giftishow_table_1_tv_total_price);
        tvMyPointBefore = (TextView) findViewById(R.id.store_detail_kt_giftishow_table_1_tv_my_point_before);
        tvMyPointAfter = (TextView) findViewById(R.id.store_detail_kt_giftishow_table_1_tv_my_point_after);
        btBuy = (Button) findViewById(R.id.store_detail_kt_giftishow_bt_buy);
        
        // event regist
        btBuy.setOnClickListener(this);
        
        // intent로 넘어온 상품명, 상품가격        
        DecimalFormat df = new DecimalFormat("#,###");
        String userMoneyBefore = df.format(Integer.parseInt(prefUserProfile.getString("user_money_remain", "0")));
        
        // For example, a stored balance of "5000" and a totalPrice of "12000" give -7000, shown as
        // -7,000 together with the can_not_buy note.
        moneyAfter = Integer.parseInt(prefUserProfile.getString("user_money_remain", "0")) - Integer.parseInt(extras.getString("totalPrice"));
        String userMoneyAfter = df.format(moneyAfter);
        
        tvGoodsName.setText(extras.getString("goodsName"));
        tvTotalPrice.setText(String.format(getString(R.string.won), df.format(Integer.parseInt(extras.getString("totalPrice")))));
        tvMyPointBefore.setText(String.format(getString(R.string.won), userMoneyBefore));
        
        if (moneyAfter < 0) {
            tvMyPointAfter.setText(String.format(getString(R.string.won), userMoneyAfter) + " (" + getString(R.string.can_not_buy) + ")");
            tvMyPointAfter.setTextColor(0xFFFF0202);
        }
        else {
            tvMyPointAfter.setText(String.format(getString(R.string.won), userMoneyAfter));
        }
    }

    public void onClick(View v) {
        if (v == btBuy) {
            // Uses the moneyAfter from onCreate; the balance is not reread from preferences at
            // click time.
            if (moneyAfter < 0) {
                // 돈이 부족하다
                Toast.makeText(this, R.string.not_enough_points, Toast.LENGTH_SHORT).show();
            }
            else {
                // 돈이 충분하다
                showDialog(0);
            }
        }
    }
    
    /**
     * Runs before every showing of a managed dialog, after onCreateDialog has built it once, so
     * text that depends on current state is set here: dialog 0 names the goods and dialog 1
     * reflects the latest errorCode.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case 0 :
            prefUserProfile.getString("user_phone_num", "020000000");
            ((AlertDialog) dialog).setMessage(String.format(getString(R.string.press_the_OK_button_to_complete_your_payment), tvGoodsName.getText().toString()));
            break;
        case 1 :
            String msg = "";
            // GiftiShow failures all use the restart message. In M12 mode errorCode is the raw
            // server reply, so the known codes are matched with their trailing newline, and any
            // other reply gets the generic retry message.
            if (extras.getBoolean("isGiftiShowMode")) {
                msg = String.format(getString(R.string.error_code_restart, errorCode));
            }
            else {
                if (errorCode.equals("9989\n")) {
                    msg = getString(R.string.error_code_no_item);
                }
                else if (errorCode.equals("9986\n")) {
                    msg = getString(R.string.error_code_receive_phonenumber_gaps);
                }
                else if (errorCode.equals("9985\n")) {
                    msg = getString(R.string.error_code_phonenumber_can_not_receive_certification);
                }
                else {
                    msg = getString(R.string.error_code_again);
                }
            }
            ((AlertDialog) dialog).setMessage(msg);
            break;
        default : break;
        }
    }
    
    /**
     * Builds each dialog once per id: 0 confirms payment, 1 reports failure and 2 reports
     * completion; the messages set here for 0 and 1 are replaced in onPrepareDialog.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 0 : 
            dialog = new AlertDialog.Builder(StoreActivityDetailKTGiftiShow.this)
            .setTitle(R.string.check_payment_information)
            .setMessage("")
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Only this confirm button starts a purchase; cancel just closes the dialog.
                    buyGoods();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            })
            .create();
            break;
        case 1 :
            dialog = new AlertDialog.Builder(StoreActivityDetailKTGiftiShow.this)
            .setTitle(R.string.failure_purchase)
            .setMessage(String.format(getString(R.string.error_code_restart), errorCode))
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .create();
            break;
        case 2 :
            // Not cancellable, so the only way out of a completed purchase is the confirm button,
            // which returns RESULT_OK and closes this screen; the detail screen that started it
            // finishes on that result too.
            dialog = new AlertDialog.Builder(StoreActivityDetailKTGiftiShow.this)
            .setCancelable(false)
            .setTitle(R.string.completed_purchase)
            .setMessage(R.string.goods_barcode_image_confirm)
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            })
            .create();
            break;
        default : dialog = null; break;
        }
        
        return dialog;
    }
    
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        String phoneNum = null;

        if (resultCode == Activity.RESULT_OK) {
            switch (reqCode) {
            case 0:
                Uri contactUri = data.getData();

                ContentResolver contentResolver = getContentResolver();
                Cursor cursor = contentResolver.query(contactUri,
                        new String[] { Phone.NUMBER }, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        phoneNum = cursor.getString(0);
                    }
                } finally {
                    if (phoneNum != null)
                        etPhoneNum.setText(phoneNum.replace("-", ""));
                    cursor.close();
                }
                break;
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the purchase thread run on the UI thread, where dialogs and toasts may be touched.
     */
    final Handler handler = new Handler();
    
    /**
     * Posted when no connected network is found; no request has been sent, so only a toast is
     * shown.
     */
    final Runnable mNoNetwork = new Runnable() {
        public void run() {
            mDialog.dismiss();
            mDialog = null;
            
            Toast.makeText(StoreActivityDetailKTGiftiShow.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Each result runnable dismisses the progress dialog before showing its outcome dialog.
     */
    final Runnable mBuyGoodsFail = new Runnable() {
        public void run() {
            mDialog.dismiss();
            mDialog = null;
            
            showDialog(1);
        }
    };

    final Runnable mBuyGoodsSuccess = new Runnable() {
        public void run() {
            mDialog.dismiss();
            mDialog = null;
            
            showDialog(2);
        }
    };
    
    /**
     * Shows the progress dialog, then sends the purchase from a background thread. Connectivity is
     * checked first, and without an active connected network nothing is sent. Every query value
     * goes through Uri.encode, so titles and messages with spaces or non-ASCII text stay intact in
     * the URL.
     */
    public void buyGoods()
    {
        mDialog = new ProgressDialog(this);
        mDialog.setIndeterminate(false);
        mDialog.setMessage(getString(R.string.please_wait));
        mDialog.setCancelable(false); // the purchase goes on anyway: a second one must not start meanwhile
        mDialog.show();
        
        new Thread(new Runnable() {
            public void run() {
                ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (mgr.getActiveNetworkInfo() != null && mgr.getActiveNetworkInfo().isConnected()) {
                    // A missing isGiftiShowMode reads as false here, while the detail screen
                    // defaults it to true; the detail screen always puts the value explicitly, so
                    // the two agree.
                    if (extras.getBoolean("isGiftiShowMode")) // Gifti Show
                    {
                        String userId = prefUserProfile.getString("user_id", "0");
                        String title = getString(R.string.adlatte_arrived_present);
                        String msg = getString(R.string.adlatte_arrived_giftishow);
                        // Sender and receiver are both the user's own stored phone number, so the
                        // purchase is delivered to the buyer.
                        String senderPhone = prefUserProfile.getString("user_phone_num", "020000000");
                        String receiverPhone = prefUserProfile.getString("user_phone_num", "020000000");
                        String goodsCode = extras.getString("goodsId");
                        String buyMethod = "A";
                        String amount = extras.getString("totalPrice");
                        
                        String addr = "http://store.example/ad_mobile/giftishow/BuyGoodsAndroid.php?user_id=" + Uri.encode(userId)
                                + "&title=" + Uri.encode(title)
                                + "&msg=" + Uri.encode(msg)
                                + "&senderCtn=" + Uri.encode(senderPhone)
                                + "&receiverCtn=" + Uri.encode(receiverPhone)
                                + "&goodsCode=" + Uri.encode(goodsCode)
                                + "&buyMethod=" + Uri.encode(buyMethod)
                                + "&amount=" + Uri.encode(amount);
                        
                        // The GiftiShow endpoint answers in XML, which DomParserGiftiShow reads
                        // and turns into the success or failure post.
                        String xmlString = AdUtils.DownloadHtml(addr);
                        
                        DomParserGiftiShow(xmlString);
                    }
                    else  // KT M12
                    {
                        String goodsCode = extras.getString("goodsId");
                        String goodsCount = "1";
                        String sendPhone = prefUserProfile.getString("user_phone_num", "020000000");
                        String recvPhone = prefUserProfile.getString("user_phone_num", "020000000");
                        String userId = prefUserProfile.getString("user_id", "0");
                        String sellPrice = extras.getString("totalPrice");
                        String msg = getString(R.string.adlatte_arrived_m12_gift_certificate);
                        
                        String addr = "http://store.example/ad_mobile/m12/buyGood.php?goods_code=" + Uri.encode(goodsCode)
                                + "&goods_count=" + Uri.encode(goodsCount)
                                + "&send_phone=" + Uri.encode(sendPhone)
                                + "&recv_phone=" + Uri.encode(recvPhone)
                                + "&userid=" + Uri.encode(userId)
                                + "&sell_price=" + Uri.encode(sellPrice)
                                + "&msg=" + Uri.encode(msg);
                      
                        // The M12 endpoint answers in plain text; only "0000" followed by a
                        // newline counts as success, and any other reply is kept verbatim as
                        // errorCode.
                        String returnString = AdUtils.DownloadHtml(addr);
                        
                        if (returnString.equals("0000\n")) {
                            handler.post(mBuyGoodsSuccess);
                        }
                        else {
                            // Set before posting, so dialog 1, prepared on the UI thread, shows
                            // this reply.
                            errorCode = returnString;
                            handler.post(mBuyGoodsFail);
                        }
                    }
                }
                else {
                    handler.post(mNoNetwork);
                }
            }
        }).start();
    }

    // Gifti Show
    private void DomParserGiftiShow(String xml) {
        // Parses the reply as UTF-8 XML and takes the text of the first code element under the
        // root; "0000" is success and any other value is stored as errorCode. A missing code
        // element or text node raises an exception that the last catch turns into a failure,
        // without updating errorCode.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            InputStream istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
            Document doc = builder.parse(istream);

            // code 결과
            String code = doc.getDocumentElement().getElementsByTagName("code").item(0).getFirstChild().getNodeValue();
            
            if (!code.equals("0000")) {
                errorCode = code;
                handler.post(mBuyGoodsFail);
            }
            else {
                handler.post(mBuyGoodsSuccess);
            }

        } catch (DOMException e1) {
            handler.post(mBuyGoodsFail);
        } catch (ParserConfigurationException e1) {
            handler.post(mBuyGoodsFail);
        } catch (UnsupportedEncodingException e) {
            handler.post(mBuyGoodsFail);
        } catch (SAXException e) {
            handler.post(mBuyGoodsFail);
        } catch (IOException e) {
            handler.post(mBuyGoodsFail);
        } catch (Exception e) {
            handler.post(mBuyGoodsFail);
        }
    }
}
