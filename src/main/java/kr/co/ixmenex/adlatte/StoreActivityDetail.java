/*
 * Shows one store item passed in through intent extras and sends the user on to the next step.
 * onCreate fills the views and splits on category3: AdLatte, the community chest name and unicef
 * are handled as rebate or donation entries, and any other value as purchasable goods. The image
 * comes from a local file or else from a background download. onClick opens the matching screen,
 * and onActivityResult closes this one once a screen started with request code 0 reports
 * RESULT_OK.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

public class StoreActivityDetail extends Activity implements View.OnClickListener {
    /**
     * Read in onCreate, on setImage's worker thread and in onClick; every lookup assumes category3
     * is present.
     */
    private Bundle extras;
    ImageView ivStore;
    TextView tvBrandName;
    TextView tvTitle;
    TextView tvPrice;
    TextView tvExplain;
    TextView tvExchangePlace;
    TextView tvEndDate;
    TextView tvNoRefund;
    Button btBuy;
    /**
     * Shared between the UI thread and setImage's download thread, which assigns it before posting
     * the update that displays it.
     */
    Bitmap bitmap = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {  
        super.onCreate(savedInstanceState);  
        // The custom title feature must be requested before setContentView, and the title layout
        // can only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.store_detail);      
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        
        ((TextView)findViewById(R.id.left_text)).setText(R.string.latte_store_detail);
        
        extras = getIntent().getExtras();
        
        // findViewById
        ivStore = (ImageView) findViewById(R.id.store_detail_iv);
        tvBrandName = (TextView) findViewById(R.id.store_detail_tv_brandname);
        tvTitle = (TextView) findViewById(R.id.store_detail_tv_title);
        tvPrice = (TextView) findViewById(R.id.store_detail_tv_price);
        tvExplain = (TextView) findViewById(R.id.store_detail_tv_explain);
        tvExchangePlace = (TextView) findViewById(R.id.store_detail_tv_exchange_place);
        tvEndDate = (TextView) findViewById(R.id.store_detail_tv_end_date);
        tvNoRefund = (TextView) findViewById(R.id.store_detail_tv_no_refund);
        btBuy = (Button) findViewById(R.id.store_detail_bt_buy);
        
        // event regist
        btBuy.setOnClickListener(this);
        
        // 저장된 이미지가 없으면 서버에서 받아온다
        if ((bitmap = BitmapFactory.decodeFile(extras.getString("image_path"))) != null) {
            ivStore.setImageBitmap(bitmap);
        }
        else {            
            // decodeFile yields null when image_path is missing or not a decodable image, so only
            // then is the image fetched over the network.
            setImage();
        }

        // A missing isGiftiShowMode defaults to true, so only an explicit false hides these two
        // rows; the goods branch below still writes text into them while hidden.
        if (extras.getBoolean("isGiftiShowMode", true) == false) {
            tvExchangePlace.setVisibility(View.GONE);
            tvEndDate.setVisibility(View.GONE);
        }
        
        tvBrandName.setText(extras.getString("category3"));
        tvTitle.setText(extras.getString("goodsName"));
        
        // Groups thousands with commas, e.g. a totalPrice of "12000" shows as 12,000; totalPrice
        // must parse as an int in both branches.
        DecimalFormat df = new DecimalFormat("#,###");
        
        // The three rebate/donation categories skip this branch and instead get the "more than"
        // price wording with the exchange, end date and no-refund rows hidden.
        if (!extras.getString("category3").equals("AdLatte") && !extras.getString("category3").equals(getString(R.string.community_chest)) && !extras.getString("category3").equals("unicef")) { 
            tvPrice.setText(String.format(getString(R.string.won), df.format(Integer.valueOf(extras.getString("totalPrice")))));
            tvExplain.setText(R.string.goods_explanation);
            tvExchangePlace.setText(String.format(getString(R.string.at_the_Exchange), extras.getString("category3")));
            
            String endDate = extras.getString("endDate");
            
            // A blank endDate falls back to the limitDate extra, shown as it is.
            if (endDate.trim().length() == 0) {
                tvEndDate.setText(String.format(getString(R.string.valid_until), extras.getString("limitDate")));
            }
            else {
                // endDate is read as eight digits: characters 0–3 year, 4–5 month, 6–7 day; a
                // value shorter than eight characters throws and the generic validity text is
                // shown instead.
                try {
                    String yyyy = endDate.substring(0, 4);
                    String mm = endDate.substring(4, 6);
                    String dd = endDate.substring(6, 8);
                    tvEndDate.setText(String.format(getString(R.string.valid_value_until), yyyy, mm, dd));
                }
                catch(IndexOutOfBoundsException e) {
                    tvEndDate.setText(R.string.valid);
                }
            }
        }
        else  {
            tvPrice.setText(String.format(getString(R.string.won_more_than), df.format(Integer.valueOf(extras.getString("totalPrice")))));
            tvExplain.setText(R.string.detail_explanation);
            tvExchangePlace.setVisibility(View.GONE);
            tvEndDate.setVisibility(View.GONE);
            tvNoRefund.setVisibility(View.GONE);
        }

        // Runs after both branches, so the description extra replaces the explanation text set
        // above.
        tvExplain.setText(extras.getString("description"));
        
        if (extras.getString("category3").equals("AdLatte")) {
            btBuy.setText(R.string.rebate);
        }
        else if (extras.getString("category3").equals(getString(R.string.community_chest)) || extras.getString("category3").equals("unicef")) {
            btBuy.setText(R.string.donate);
        }
        else {
            btBuy.setText(R.string.payment);
        }
    }
    
    /**
     * The rebate/donation categories carry only a file name in goodsImg, which is appended to the
     * store server's detail image directory, while goods carry a full URL. The download runs on
     * its own thread to keep network I/O off the UI thread, and every exception is swallowed, so a
     * failed download leaves the image view empty.
     */
    private void setImage() {
        new Thread(new Runnable() {
            public void run() {
                String imageUrl;
                if (extras.getString("category3").equals("AdLatte") 
                        || extras.getString("category3").equals(getString(R.string.community_chest)) 
                        || extras.getString("category3").equals("unicef")) {
                    imageUrl = "http://store.example/ad_mobile/img_store_detail/" + extras.getString("goodsImg");
                }
                else  {
                    imageUrl = extras.getString("goodsImg");
                }
                
                try {
                    URL url = new URL(imageUrl);
                    
                    InputStream is = url.openStream();
                    
                    bitmap = BitmapFactory.decodeStream(new PatchInputStream(is));
                    
                    // 뷰는 UI 스레드에서 갱신
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ivStore.setImageBitmap(bitmap);
                        }
                    });
                    
                    // Closed after the update is posted; the bitmap is fully decoded by then, so
                    // the stream is no longer needed.
                    is.close();
                    
                } catch (MalformedURLException e) {
                } catch (IOException e) {
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Only the refund screen and the goods purchase screen are started for a result, both with
     * request code 0; the donation entries open the notice screen with donation1 or donation2.
     */
    public void onClick(View v) {
        if (v == btBuy) {
            if (extras.getString("category3").equals("AdLatte")) {
                Intent intent = new Intent(this, StoreActivityRefund.class);
                startActivityForResult(intent, 0);
            }
            else if (extras.getString("category3").equals(getString(R.string.community_chest))) {
                Intent intent = new Intent(this, PrefActivityNotice.class);
                intent.putExtra("type", "donation1");
                startActivity(intent);
            }
            else if (extras.getString("category3").equals("unicef")) {
                Intent intent = new Intent(this, PrefActivityNotice.class);
                intent.putExtra("type", "donation2");
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(this, StoreActivityDetailKTGiftiShow.class);
                intent.putExtra("isGiftiShowMode", extras.getBoolean("isGiftiShowMode", true));
                intent.putExtra("goodsId", extras.getString("goodsId"));
                intent.putExtra("goodsName", extras.getString("goodsName"));
                intent.putExtra("totalPrice", extras.getString("totalPrice"));         
                startActivityForResult(intent, 0);
            }
        }
    }
    
    // 환급/구매가 완료되면 상세 화면을 닫는다
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase screen returns RESULT_OK from its completion dialog, so a finished purchase
        // or refund closes this screen as well; a cancelled flow leaves it open.
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
            case 0 :
                finish();       
                break;
            default : break;
            }
        }
    }
}
