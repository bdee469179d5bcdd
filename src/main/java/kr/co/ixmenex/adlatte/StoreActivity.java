/*
 * Shows a scrolling list of goods that joins a fixed default catalogue with pages from one of two
 * paged XML feeds, chosen with two header buttons. makeStoreList and makeMoreStoreList fetch XML
 * on background threads. DomParser and DomParserKTGiftiShow turn that XML into StoreUnit objects
 * and collect them in storeListBuffer. Runnables posted through handler then move the buffer into
 * the adapter on the UI thread and advance or close the progress dialog. Before each fresh load,
 * the buffer, the adapter rows, ktPageCount and progress must all be reset together.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StoreActivity extends Activity implements View.OnClickListener {
	Button btGiftiShow, btM12, btMoreList;
	ProgressBar footerPB;
	
	/**
	 * storeList is the adapter's backing list, reached later as storeAdapter.arSrc, while
	 * storeListBuffer collects parsed items off the UI thread; the buffer is guarded by locking on
	 * itself.
	 */
	ArrayList<StoreUnit> storeList = new ArrayList<StoreUnit>();
	ArrayList<StoreUnit> storeListBuffer = new ArrayList<StoreUnit>();
	StoreListAdapter storeAdapter;
	ProgressDialog mDialog = null;
	/**
	 * Next feed page to request; it starts at 1 and is advanced only by mGiftiShowDownloadSuccess,
	 * after a page has been appended.
	 */
	int ktPageCount = 1;
	/**
	 * Percentage shown in the dialog: it starts at 1 and gains 9 per mDialogUpdate, so the default
	 * list plus three goods gives 1 + 9 * 4 = 37%.
	 */
	int progress = 1;
	
	/**
	 * Read by makeMoreStoreList, by the refresh menu item and by item clicks, so it must match the
	 * mode whose rows are currently listed.
	 */
	boolean isGiftishowMode = true; // false:m12 mode
	final int GIFTISHOW_MODE = 1;
	final int M12_MODE = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The dialog is shown before any view is built and is dismissed later by whichever result
		// Runnable the worker thread posts.
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait)+"(0%)");
		mDialog.setCancelable(true);
		mDialog.show();
		
		
		ListView list = new ListView(this);
		
		// Header.
		View headerView = ((LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.store_listview_header, null, false);
		btGiftiShow = (Button) headerView.findViewById(R.id.store_bt_giftishow);
		btGiftiShow.setBackgroundResource(R.drawable.custom_button_yellow_stroke_clicked);
		btGiftiShow.setOnClickListener(this);
		// Giftishow is the starting mode, so its button is drawn as selected and made unclickable
		// to stop a duplicate reload.
		btGiftiShow.setClickable(false);
		btM12 = (Button) headerView.findViewById(R.id.store_bt_m12);
		btM12.setOnClickListener(this);
		// The header occupies list position 0, which is why the item click handler subtracts one
		// from the position.
		list.addHeaderView(headerView, null, false);
		
		// Footer.
		View footerView = ((LayoutInflater) (getSystemService(LAYOUT_INFLATER_SERVICE))).inflate(
				R.layout.store_listview_footer, null, false);
		btMoreList = (Button) footerView.findViewById(R.id.store_bt_more);
		btMoreList.setOnClickListener(this);
		footerPB = (ProgressBar) footerView.findViewById(R.id.progress_small);
		footerPB.setVisibility(View.GONE);
		list.addFooterView(footerView, null, false);
		
		// Store list.
		storeAdapter = new StoreListAdapter(this, R.layout.store_content, storeList);
		// Starts the background load before the adapter is attached; rows appear only once the
		// posted Runnables add them on the UI thread.
		makeStoreList(GIFTISHOW_MODE);
		list.setAdapter(storeAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 1 is the first data row, mapped to adapter index 0 because of the
				// header. The bitmap is written to a temporary file and only its path is passed,
				// together with the text fields.
				Intent intent = new Intent(StoreActivity.this,
						StoreActivityDetail.class);
				intent.putExtra("isGiftiShowMode", isGiftishowMode);
				intent.putExtra("category3", storeAdapter.getItem(position-1).category3);
				intent.putExtra("goodsId", storeAdapter.getItem(position-1).goodsId);
				intent.putExtra("goodsName", storeAdapter.getItem(position-1).goodsName);
				intent.putExtra("totalPrice", storeAdapter.getItem(position-1).totalPrice);
				intent.putExtra("description", storeAdapter.getItem(position-1).description);
				intent.putExtra("endDate", storeAdapter.getItem(position-1).endDate);
				intent.putExtra("limitDate", storeAdapter.getItem(position-1).limitDate);
				intent.putExtra("goodsImg", storeAdapter.getItem(position-1).goodsImg);
                intent.putExtra("image_path", AdUtils.saveTempBitmapFile(getApplicationContext(), storeAdapter.getItem(position-1).bitmap));
				
				startActivity(intent);
			}
		});
		list.setBackgroundResource(R.drawable.background_tile);
		setContentView(list);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes cached thumbnails in the private store_image directory that no listed item names
		// in goodsImg. For example, if the directory holds a.png and b.png and only a.png is
		// listed, b.png is deleted.
		File myDir = getDir("store_image", MODE_PRIVATE);
		
		String dirPath = myDir.getAbsolutePath() + "/";
		File file = new File(dirPath);
		String[] fileStringList = file.list();
		ArrayList<String> fileStringArrayList = new ArrayList<String>();
		for (int i = 0; i < fileStringList.length; i++) {
			fileStringArrayList.add(fileStringList[i]);
		}
		for (int i = 0; i < storeAdapter.getCount(); i++) {
			fileStringArrayList.remove(storeAdapter.arSrc.get(i).goodsImg);
		}
		
		for (int i = 0; i < fileStringArrayList.size(); i++) {
			new File(dirPath, fileStringArrayList.get(i)).delete();
		}
	}
	
	@Override
	public void onClick(View v) {
		// The two mode buttons share one reset sequence: new dialog, progress back to 1, buffer
		// and adapter rows cleared, page counter back to 1, then a fresh load. The mode is passed
		// to makeStoreList directly, so the worker thread does not read isGiftishowMode.
		if (v == btMoreList) {
			makeMoreStoreList();
			
		} else if (v == btGiftiShow) {
			mDialog = new ProgressDialog(this);
			mDialog.setIndeterminate(false);
			mDialog.setMessage(getString(R.string.please_wait)+"(0%)");
			mDialog.show();
			
			progress = 1;
			storeListBuffer.clear();
			storeAdapter.arSrc.clear();
			storeAdapter.notifyDataSetChanged();
			
			ktPageCount = 1;
			makeStoreList(GIFTISHOW_MODE);
			
			isGiftishowMode = true;
			
			btM12.setBackgroundResource(R.drawable.custom_button_yellow_stroke);
			btGiftiShow.setBackgroundResource(R.drawable.custom_button_yellow_stroke_clicked);
			btM12.setClickable(true);
			btGiftiShow.setClickable(false);
			
		} else if (v == btM12) {
			mDialog = new ProgressDialog(this);
			mDialog.setIndeterminate(false);
			mDialog.setMessage(getString(R.string.please_wait)+"(0%)");
			mDialog.show();
			
			progress = 1;
			storeListBuffer.clear();
			storeAdapter.arSrc.clear();
			storeAdapter.notifyDataSetChanged();
			
			ktPageCount = 1;
			makeStoreList(M12_MODE);
			
			isGiftishowMode = false;
			
			btM12.setBackgroundResource(R.drawable.custom_button_yellow_stroke_clicked);
			btGiftiShow.setBackgroundResource(R.drawable.custom_button_yellow_stroke);
			btM12.setClickable(false);
			btGiftiShow.setClickable(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single Menu.FIRST item is the refresh action handled in itemCallback.
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.refresh)
				.setIcon(R.drawable.ic_menu_refresh);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true only for the refresh item; any other item falls through to the default
		// handling.
		return itemCallback(item) || super.onOptionsItemSelected(item);
	}

	private boolean itemCallback(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			// Repeats the reset used by the mode buttons, then reloads whichever mode
			// isGiftishowMode currently selects.
			mDialog = new ProgressDialog(this);
			mDialog.setIndeterminate(false);
			mDialog.setMessage(getString(R.string.please_wait)+"(0%)");
			mDialog.show();
			
			progress = 1;
			storeListBuffer.clear();
			storeAdapter.arSrc.clear();
			storeAdapter.notifyDataSetChanged();
			
			ktPageCount = 1;
			if (isGiftishowMode) {
				makeStoreList(GIFTISHOW_MODE);
			} else {
				makeStoreList(M12_MODE);
			}
			
			return true;

		default:
			break;
		}

		return false;
	}
	
	public void makeStoreList(final int mode)
	{
		// Runs the network work off the UI thread. The default catalogue is parsed and posted
		// first so it shows before the paged feed finishes; the paged feed then posts its own
		// progress, success or failure.
		new Thread(new Runnable() {
			public void run() {
				String xmlString, addr;
                ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // Without an active connected network, nothing is downloaded and only mNoNetwork
                // is posted, which closes the dialog and shows a message.
                if(mgr.getActiveNetworkInfo() != null && mgr.getActiveNetworkInfo().isConnected()){
					// default download.
					addr = "http://adstore.example/ad_mobile/ad_store.php";
                    xmlString = AdUtils.DownloadHtml(addr);
                    DomParser(xmlString);
					handler.post(mDefaultDownloadSuccess);
                    
                    // kt download.
                    if (mode == GIFTISHOW_MODE) {
    					addr = "http://adstore.example/ad_mobile/giftishow/_GetGoodsList_.php?page="
    							+ ktPageCount;
                    } else {
    					addr = "http://adstore.example/ad_mobile/m12/getGoodList.php?page="
    							+ ktPageCount;
                    }
                    xmlString = AdUtils.DownloadHtml(addr);
                    DomParserKTGiftiShow(xmlString);
                    
                } else {
                    handler.post(mNoNetwork);
                }
            }
        }).start();
	}
	
	/**
	 * Loads the next page only and leaves the default catalogue alone. The footer spinner replaces
	 * the button text until mGiftiShowDownloadSuccess restores it.
	 */
	private void makeMoreStoreList() {
		footerPB.setVisibility(View.VISIBLE);
		btMoreList.setText("");
		
		new Thread(new Runnable() {
			public void run() {
				String addr;
				// The feed is chosen by isGiftishowMode when the thread runs, and the page by
				// ktPageCount, which the last success already advanced.
				if (isGiftishowMode) {
					addr = "http://adstore.example/ad_mobile/giftishow/_GetGoodsList_.php?page="
							+ ktPageCount;
				} else {
					addr = "http://adstore.example/ad_mobile/m12/getGoodList.php?page="
							+ ktPageCount;
				}
                String xmlString = AdUtils.DownloadHtml(addr);
                DomParserKTGiftiShow(xmlString);
            }
        }).start();
	}
	
	/**
	 * Parses the default catalogue: every STORE element becomes one StoreUnit. Any exception,
	 * including a null download, is caught and ignored, so nothing is added and mDialogUpdate is
	 * not posted.
	 */
	private void DomParser(String xml) 
	{ 
		try 
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Entity references are left unexpanded.
			dbf.setExpandEntityReferences(false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			InputStream inS = new ByteArrayInputStream(xml.getBytes("utf-8"));
			Document doc = builder.parse(inS);
			
			Element root = doc.getDocumentElement();
			
			StoreUnit storeUnit;
			
			NodeList nodes = root.getElementsByTagName("STORE");
			
			int len = nodes.getLength();
			
			for(int i=0; i<len; i++)
			{
				// Attributes are read by index, not by name, so their order in the document must
				// be NAME, COMPANY, explanation, ORI_PRICE and, at index 7, IMG_NAME; the
				// StoreUnit constructor takes company first.
				NamedNodeMap Attr = nodes.item(i).getAttributes();
				Node attrNAME = Attr.item(0);
				Node attrCOMPANY = Attr.item(1);
				Node attrExplain = Attr.item(2);
				Node attrORI_PRICE = Attr.item(3);
				Node attrIMG_NAME = Attr.item(7);
				
				storeUnit = new StoreUnit(attrCOMPANY.getNodeValue(),
						attrNAME.getNodeValue(), attrExplain.getNodeValue(),
						attrIMG_NAME.getNodeValue(), attrORI_PRICE.getNodeValue());
				
				// check & set image.
				String pathName = checkImageExists(storeUnit.goodsImg);
				if (pathName != null) {
					storeUnit.bitmap = BitmapFactory.decodeFile(pathName);
				} else {
					storeUnit.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wait_please);
				}
				
				// Locked because the UI thread drains this buffer in mDefaultDownloadSuccess while
				// this thread may still be adding to it.
				synchronized (storeListBuffer) {
					storeListBuffer.add(storeUnit);
				}
			}
			handler.post(mDialogUpdate);
		}
		catch(Exception e)
		{

		}
	}
	
	/**
	 * Parses one page of the paged feed. Each goodsInfo element becomes a StoreUnit whose fields
	 * come from child elements matched by tag name. Any exception in parsing posts mDownloadFail
	 * instead of mGiftiShowDownloadSuccess.
	 */
	private void DomParserKTGiftiShow(String xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			InputStream inS = new ByteArrayInputStream(xml.getBytes("utf-8"));
			Document doc = builder.parse(inS);

			Element response = doc.getDocumentElement();
			
			NodeList nodeListGoodsList = response.getElementsByTagName("goodsInfo");
			int len1 = nodeListGoodsList.getLength();
			for(int i=0; i<len1; i++) {
				Node nodeGoodsInfo = nodeListGoodsList.item(i);
				NodeList nodeListGoodsInfo = nodeGoodsInfo.getChildNodes();
				
				StoreUnit storeUnit = new StoreUnit();
				
				int len2 = nodeListGoodsInfo.getLength();
				for (int j = 0; j < len2; j++) {
					Node thisNode = nodeListGoodsInfo.item(j);
					// Children with no first child, such as whitespace text nodes or empty
					// elements, are skipped, so those fields keep whatever value StoreUnit gives
					// them.
					Node temp = thisNode.getFirstChild();
					if (temp != null) {
						String nodeName = thisNode.getNodeName();
						String nodeValue = temp.getNodeValue();

						if (nodeName.equals("goodsId")) {
							storeUnit.goodsId = nodeValue;
						}
						if (nodeName.equals("category1")) {
							storeUnit.category1 = nodeValue;
						}
						if (nodeName.equals("category2")) {
							storeUnit.category2 = nodeValue;
						}
						if (nodeName.equals("category3")) {
							storeUnit.category3 = nodeValue;
						}
						if (nodeName.equals("description")) {
							// Every slash in the description becomes a line break, so a/b is shown
							// on two lines.
							nodeValue = nodeValue.replace("/", "\n");
							storeUnit.description = nodeValue;
						}
						if (nodeName.equals("goodsName")) {
							storeUnit.goodsName = nodeValue;
						}
						if (nodeName.equals("goodsImg")) {
							storeUnit.goodsImg = nodeValue;
						}
						if (nodeName.equals("salePrice")) {
							storeUnit.salePrice = nodeValue;
						}
						if (nodeName.equals("saleVat")) {
							storeUnit.saleVat = nodeValue;
						}
						if (nodeName.equals("totalPrice")) {
							storeUnit.totalPrice = nodeValue;
						}
						if (nodeName.equals("periodBegin")) {
							storeUnit.periodBegin = nodeValue;
						}
						if (nodeName.equals("periodEnd")) {
							storeUnit.periodEnd = nodeValue;
						}
						if (nodeName.equals("limitDate")) {
							storeUnit.limitDate = nodeValue;
						}
						if (nodeName.equals("endDate")) {
							storeUnit.endDate = nodeValue;
						}
					}
				}
				
				// check & set image.
				String imageUrl = storeUnit.goodsImg;
                try {
                    InputStream in = new URL(imageUrl).openStream();
                    storeUnit.bitmap = BitmapFactory.decodeStream(new PatchInputStream(in));
                    in.close();
				} catch (MalformedURLException e) {
					storeUnit.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_loading);
				} catch (IOException e) {
					storeUnit.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_loading);
                } catch (Exception e) {
                	storeUnit.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_loading);
                }
				
                synchronized (storeListBuffer) {
                    storeListBuffer.add(storeUnit);
                }
                // Posted once per parsed item, so the dialog advances 9% for each item on the
                // page.
                handler.post(mDialogUpdate);
            }
			handler.post(mGiftiShowDownloadSuccess);
        } catch (DOMException e) {
			handler.post(mDownloadFail);
		} catch (ParserConfigurationException e) {
			handler.post(mDownloadFail);
		} catch (UnsupportedEncodingException e) {
			handler.post(mDownloadFail);
		} catch (SAXException e) {
			handler.post(mDownloadFail);
        } catch (IOException e) {
            handler.post(mDownloadFail);
		} catch (Exception e) {
			handler.post(mDownloadFail);
		}
	}
	
	/**
	 * Builds the cache path for imgName inside the private store_image directory. If the file is
	 * missing it is downloaded to that path, and the path is returned whether or not the download
	 * succeeded.
	 */
	private String checkImageExists(String imgName) {
		File myDir = getDir("store_image", MODE_PRIVATE);
		
		String path = myDir.getAbsolutePath() + "/";
		path = path + imgName;
		File file = new File(path);
		if (!isInsideDir(myDir, file)) {
			return null;
		}
		if (file.exists() == false) {
			String imageurl = "http://adstore.example/ad_mobile/img_store_thumbnail/";
			String thisImageUrl = imageurl + imgName;
			if (AdUtils.DownloadImage(thisImageUrl, path) == true) {
				return path;
			} else {
				return path;
			}
		} else {
			return path;
		}
	}
	
	/**
	 * Compares canonical paths, so a name containing ".." that resolves outside dir fails the
	 * prefix test. The trailing separator stops a sibling such as store_image2 from matching. A
	 * failure to resolve the path counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Created during construction on the main thread, so every Runnable posted to it runs on the
	 * UI thread and may touch views and the adapter.
	 */
	final Handler handler = new Handler();
	
	final Runnable mNoNetwork = new Runnable() {
		public void run() {
			// Dialogs are nulled after dismissal so that later posts such as mDialogUpdate skip
			// them.
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			Toast.makeText(StoreActivity.this, 
					R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};
	
	final Runnable mDialogUpdate = new Runnable() {
		public void run() {
			if (mDialog != null) {
				progress += 9;
				mDialog.setMessage(getString(R.string.please_wait)+"("+progress+"%)");
			}
		}
	};
	
	/**
	 * Shows the default catalogue early. The lock keeps the copy-then-clear atomic against the
	 * worker thread, so no item added in between is lost.
	 */
	final Runnable mDefaultDownloadSuccess = new Runnable() {
		public void run() {
			// the worker goes on filling the buffer with the provider's goods meanwhile
			synchronized (storeListBuffer) {
				storeAdapter.arSrc.addAll(storeListBuffer);
				storeListBuffer.clear();
			}
			storeAdapter.notifyDataSetChanged();
		}
	};
	
	final Runnable mGiftiShowDownloadSuccess = new Runnable() {
		public void run() {
			// Advancing the page here, after a successful parse, means a failed page is requested
			// again by the next "more" click; for example, after page 1 loads, the counter becomes
			// 2.
			ktPageCount++;
			
			footerPB.setVisibility(View.GONE);
			btMoreList.setText(R.string.best_goods_add_view);
			
			synchronized (storeListBuffer) {
				storeAdapter.arSrc.addAll(storeListBuffer);
				storeListBuffer.clear();
			}
			storeAdapter.notifyDataSetChanged();
			
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		}
	};
	
	final Runnable mDownloadFail = new Runnable() {
		public void run() {
			storeListBuffer.clear();
			storeAdapter.notifyDataSetChanged();
			
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			Toast.makeText(StoreActivity.this, 
					R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Dialog id for the exit confirmation opened by the back key.
	 */
	private static final int ALERT_EXIT = 0x3FFFFFFF;

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		
		switch (id) {
		
		case ALERT_EXIT:
			dialog = new AlertDialog.Builder(this)
	    		.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.alert_exit)
				.setPositiveButton(R.string.confirm, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked cancel */
					}
				})
				.create();
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is intercepted so leaving the store needs confirmation; finish() is called only
		// from the dialog's positive button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(ALERT_EXIT);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
