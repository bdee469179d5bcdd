/*
 * Collects a seven-answer profile survey through a chain of dialogs, then submits it together with
 * the sign-up fields from the launching intent to the sign-up URL and reacts to the XML reply. The
 * Next button's label doubles as state. While it shows the no-profile text, a click starts the
 * survey at dialog 0. Each choice writes one slot of arListStringBuffer and opens dialog
 * ++dialogID, and the final region pick copies the buffer to arListString and relabels the button.
 * A later click runs create(), whose worker thread downloads and parses the reply, and DomParser
 * posts one of the Handler runnables back to the UI thread to dismiss the progress dialog and show
 * the outcome.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.c2dm.C2DMessaging;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class CreateAccountActivitySurvey extends Activity implements View.OnClickListener {

	/**
	 * Holds the profile keys; the user id from a successful reply and the profile defaults are
	 * written here.
	 */
	SharedPreferences prefUserProfile;
	/**
	 * Receives the auto-login flag after a successful sign-up.
	 */
	SharedPreferences prefGeneral;
	
	TextView tv1;
	TextView tv2;
	TextView tv3;
	Button btNext;
	Bundle extras;
	
	ProgressDialog mDialog = null;
	
	/**
	 * Committed survey answers read by create(): index 0 sex, 1 married, 2 car, 3 birth year, 4
	 * job, 5 region, 6 sub-region.
	 */
	ArrayList<String> arListString;
	/**
	 * Answers gathered while the dialogs run, at the same indices; copied into arListString only
	 * after the last region is picked.
	 */
	ArrayList<String> arListStringBuffer;
	/**
	 * One checked flag per interest item, 16 slots, toggled by dialog 5 and turned into
	 * stringInterests on confirm.
	 */
	ArrayList<Boolean> arListInterests;
	
	/**
	 * Id of the survey dialog last shown; each answer handler pre-increments it to open the next
	 * step.
	 */
	int dialogID=0;
	/**
	 * Resource id of the sub-region array for the chosen region, set in dialog 6 before the second
	 * list opens.
	 */
	int loc2=0;
	
	/**
	 * Comma-separated 1-based positions of the checked interests, e.g. "1,3,5,6,8".
	 */
	String stringInterests;
	
	/**
	 * Set by DomParser from the reply's detail attribute and read by mCreateExist to pick
	 * warnings; reset at the start of each create().
	 */
	boolean existNickname;
	boolean existEmail;
	boolean existPhoneNumber;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_survey);
        
        prefUserProfile=getSharedPreferences("UserProfile",MODE_PRIVATE);
        prefGeneral=getSharedPreferences("GeneralInfo",MODE_PRIVATE);
        
        arListString=new ArrayList<String>();
        arListStringBuffer=new ArrayList<String>();
        arListInterests=new ArrayList<Boolean>();
        // Preallocate 16 false flags so set(index, ...) in dialog 5 has a slot for every position
        // it can receive.
        for(int i=0;i<16;i++){
        	arListInterests.add(i,false);
        }
        		
        extras=getIntent().getExtras();
        
        tv1=(TextView)findViewById(R.id.create_survey_tv);
        tv2=(TextView)findViewById(R.id.create_survey_tv_agree);
        tv3=(TextView)findViewById(R.id.create_survey_tv_survey_again);
        btNext=(Button)findViewById(R.id.create_survey_bt_survey);
        
        btNext.setOnClickListener(this);
        tv3.setOnClickListener(this);
        // onClick compares the button against this label to tell that the survey is still
        // unanswered.
        btNext.setText(R.string.no_written_profile);
        tv1.setText(R.string.please_answer);
        // The agreement text and the redo link stay hidden until the survey is completed.
        tv2.setVisibility(View.GONE);
        tv3.setVisibility(View.GONE);
        
		// Lets links inside the agreement text respond to taps.
		tv2.setMovementMethod(LinkMovementMethod.getInstance());
    } // onCreate
    
	/**
	 * Routes the Next button by its current label, and lets the redo link restart the survey from
	 * dialog 0.
	 */
	public void onClick(View v) {
		if(v==btNext){
			if(btNext.getText().toString().equals(getString(R.string.no_written_profile))){
				dialogID=0;
				showDialog(dialogID);
			}else{
				// The label has been replaced with create_account after the last answer, so
				// arListString holds all seven answers.
				create();
			}
		}else if(v==tv3){
			dialogID=0;
			showDialog(dialogID);
		}
	}
	
    /**
     * Shows a progress dialog, then on a new thread checks connectivity, builds the sign-up query
     * and hands the reply to DomParser; UI changes come back only through handler posts.
     */
    public void create(){
    	// extras.GetString()  들로 모든 변수 값 구하고 전송
    	existEmail=false;
    	existNickname=false;
    	existPhoneNumber=false;
    	
	    mDialog = new ProgressDialog(CreateAccountActivitySurvey.this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();
		new Thread(new Runnable() {
			public void run() {
				ConnectivityManager mgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				// Connectivity is checked on the worker thread; with no active connection only
				// mNoNetwork is posted.
				if (mgr.getActiveNetworkInfo() != null&&mgr.getActiveNetworkInfo().isConnected()) {
					String os="android";
					String emailAddress=extras.getString("email_address");
					String password=extras.getString("password");
					String nickname=extras.getString("nickname");
					String phoneNumber=extras.getString("phone_number");
					
					// Indices follow the slots written by the survey dialogs, not the order of the
					// URL parameters.
					String years=arListString.get(3);
					String location1=arListString.get(5);
					String location2=arListString.get(6);
					String job=arListString.get(4);
					String sex=arListString.get(0);
					String married=arListString.get(1);
					String car=arListString.get(2);
					String interests=stringInterests;
					// Push registration id read from C2DMessaging, sent as c2dm_appid.
					String c2dmAppId=C2DMessaging.getRegistrationId(getApplicationContext());
					String recommend=extras.getString("recommend");
					
					// Each value goes through Uri.encode, so spaces, the commas of the interest
					// list and non-ASCII text stay inside their own query parameter.
					String url="http://service.example/ad_mobile/ad_sign_in_android.php?" +
							"&os=" + Uri.encode(os) +
							"&email_address=" + Uri.encode(emailAddress) +
							"&password=" + Uri.encode(password) +
							"&nickname=" + Uri.encode(nickname) +
							"&phone_number=" + Uri.encode(phoneNumber) +
							"&years=" + Uri.encode(years) +
							"&location1=" + Uri.encode(location1) +
							"&location2=" + Uri.encode(location2) +
							"&job=" + Uri.encode(job) +
							"&sex=" + Uri.encode(sex) +
							"&married=" + Uri.encode(married) +
							"&car=" + Uri.encode(car) +
							"&interest=" + Uri.encode(interests) +
							"&c2dm_appid=" + Uri.encode(c2dmAppId) + 
							"&recom=" + Uri.encode(recommend);
					
					// The reply is parsed on this same worker thread; only the handler posts reach
					// the UI thread.
					String xmlString = AdUtils.DownloadHtml(url);
					
					DomParser(xmlString);
				
				}else{
					//networkError
					handler.post(mNoNetwork);
				}
			}
		}).start();
    }
    
	/**
	 * For each USER element, reads attribute 0 as the result code and attribute 1 as its payload,
	 * then posts the matching runnable. SUCCESS stores the payload as user_id, and EXIST records
	 * which field clashed. Any other code, and any exception while parsing, posts mCreateFail. If
	 * the reply has no USER element, nothing is posted.
	 */
	private void DomParser(String xml){
		try{
			String result;
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			DocumentBuilder db=dbf.newDocumentBuilder();
			// 인코딩 주의!!
			InputStream istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
			Document doc = db.parse(istream);
			Element root=doc.getDocumentElement();
			NodeList nodes=root.getElementsByTagName("USER");
			int len=nodes.getLength();
			for(int i=0;i<len;i+=1){
				NamedNodeMap Attr=nodes.item(i).getAttributes();
				result=Attr.item(0).getNodeValue();
				if(result.equals("SUCCESS")){
					SharedPreferences.Editor edit = prefUserProfile.edit();
					edit.putString("user_id",Attr.item(1).getNodeValue());
					// Committed synchronously, so the id is stored before mCreateSuccess runs and
					// launches the next screens.
					edit.commit();
					handler.post(mCreateSuccess);
					//성공처리
				}else if(result.equals("EXIST")){
					String detail=Attr.item(1).getNodeValue();
					if(detail.equals("EMAIL")){
						existEmail=true;
					}else if(detail.equals("NICKNAME")){
						existNickname=true;
					}else if(detail.equals("PHONE_NUMBER")){
						existPhoneNumber=true;
					}
					// Posted after the flag is set, so mCreateExist sees it when it runs on the UI
					// thread.
					handler.post(mCreateExist);
				}else{
					handler.post(mCreateFail);
				}
			}
		}
		catch(Exception e){
			handler.post(mCreateFail);
		}
	}
    
	/**
	 * Created with the activity on the UI thread, so runnables posted from the worker thread run
	 * there and may touch views and dialogs.
	 */
	final Handler handler = new Handler();
	/**
	 * Each runnable dismisses and clears mDialog first, because create() shows it before the
	 * thread starts.
	 */
	final Runnable mNoNetwork = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;
			Toast.makeText(CreateAccountActivitySurvey.this,R.string.network_error_msg, Toast.LENGTH_SHORT).show();
			return;
		}
	};
	/**
	 * Seeds the local profile with the submitted fields and starting values, turns on auto-login,
	 * and launches the tab bar. The service guide is started after it, so the guide opens on top,
	 * and then this screen finishes.
	 */
	final Runnable mCreateSuccess = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;
			SharedPreferences.Editor edit = prefUserProfile.edit();
			edit.putString("user_email", extras.getString("email_address"));
			edit.putString("user_nickname", extras.getString("nickname"));
			edit.putString("user_private", "0");
			edit.putString("user_phone_num", extras.getString("phone_number"));
			// The introduction starts as the same no-written-profile text used for the Next button
			// label.
			edit.putString("user_introduction", getString(R.string.no_written_profile));
			edit.putString("user_money_remain", "0");
			edit.putString("user_money_accumulated", "0");
			edit.putString("img_path", "default");
			edit.commit();
			
			SharedPreferences.Editor editGeneral = prefGeneral.edit();
			editGeneral.putBoolean("isAutoLoginChecked", true);
			editGeneral.commit();
			
			Intent tabBarIntent=new Intent(CreateAccountActivitySurvey.this,TabBarActivity.class);
			tabBarIntent.putExtra("isFromNewMessageNoti", false);
			startActivity(tabBarIntent);
			
			Intent createServiceGuideIntent=new Intent(CreateAccountActivitySurvey.this,CreateAccountActivityServiceGuide.class);
			startActivity(createServiceGuideIntent);
			finish();
		}
	};
	/**
	 * A phone clash wins over an email clash, so only one of those two warnings appears; the
	 * nickname warning is checked separately and can appear as well.
	 */
	final Runnable mCreateExist = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;
			
			if(existPhoneNumber){
				// Dialog ids near Integer.MAX_VALUE stay clear of the survey step ids 0 to 7.
				showDialog(Integer.MAX_VALUE);
			}else if(existEmail){
				showDialog(Integer.MAX_VALUE-1);
			}
			
			if(existNickname){
				showDialog(Integer.MAX_VALUE-2);
			}
		}
	};
	/**
	 * Any unrecognised result code or parse error ends here, with the same message as a lost
	 * network.
	 */
	final Runnable mCreateFail = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;
			Toast.makeText(CreateAccountActivitySurvey.this,R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Builds each survey step by id. Activity.showDialog caches the returned dialog per id, so
	 * later showDialog calls with the same id reuse it instead of calling this again.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		final AlertDialog dialog;
		
		switch(id){
		case 0 :
			// Start from an empty buffer before the first answer is inserted at index 0.
			arListStringBuffer.clear();
			
			final String[] items0={getString(R.string.male),getString(R.string.female)};
			dialog = new AlertDialog.Builder(CreateAccountActivitySurvey.this)
					.setTitle(R.string.sex)
					.setItems(items0,
						new DialogInterface.OnClickListener(){
					        public void onClick(DialogInterface dialog, int which){
					        	switch(which){
					        	case 0 :
					        		// add(index, ...) puts each answer at its step's slot only
					        		// when the steps run in order 0, 1, 2, and so on.
					        		arListStringBuffer.add(0,"M");
					        		break;
					        	case 1 :
					        		arListStringBuffer.add(0,"F");
					        		break;
					        	default :
					        		break;
					        	}
					        	// The pre-increment moves dialogID from 0 to 1 and opens the
					        	// marital-status step.
					        	showDialog(++dialogID);
					        }
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
				        	public void onCancel(DialogInterface dialog) {
								Toast.makeText(CreateAccountActivitySurvey.this,R.string.canceled, Toast.LENGTH_SHORT).show();
				        	}
				        })
				        .create();
			return dialog;			
		case 1 :
			final String[] items1={getString(R.string.single),getString(R.string.married)};

			dialog = new AlertDialog.Builder(CreateAccountActivitySurvey.this)
					.setTitle(R.string.marital_status)
					.setItems(items1,
						new DialogInterface.OnClickListener(){
					        public void onClick(DialogInterface dialog, int which){
					        	switch(which){
					        	case 0 :
					        		arListStringBuffer.add(1,"NO");
					        		break;
					        	case 1 :
					        		arListStringBuffer.add(1,"YES");
					        		break;
					        	default :
					        		break;
					        	}
					        	showDialog(++dialogID);
					        }
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
				        	public void onCancel(DialogInterface dialog) {
								Toast.makeText(CreateAccountActivitySurvey.this,R.string.canceled, Toast.LENGTH_SHORT).show();
				        	}
				        })
				        .create();
			return dialog;
			
		case 2 :
			final String[] items2={getString(R.string.possession),getString(R.string.nonpossession)};

			dialog = new AlertDialog.Builder(CreateAccountActivitySurvey.this)
					.setTitle(R.string.car_possession_status)
					.setItems(items2,
						new DialogInterface.OnClickListener(){
					        public void onClick(DialogInterface dialog, int which){
					        	switch(which){
					        	case 0 :
					        		arListStringBuffer.add(2,"YES");
					        		break;
					        	case 1 :
					        		arListStringBuffer.add(2,"NO");
					        		break;
					        	default :
					        		break;
					        	}
					        	showDialog(++dialogID);
					        }
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
				        	public void onCancel(DialogInterface dialog) {
								Toast.makeText(CreateAccountActivitySurvey.this,R.string.canceled, Toast.LENGTH_SHORT).show();
				        	}
				        })
				        .create();
			return dialog;
			
		case 3 :
			// Digits-only field for the birth year.
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			dialog = new AlertDialog.Builder(CreateAccountActivitySurvey.this)
			    .setTitle(R.string.year_of_birth)
			    .setView(input)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        	public void onCancel(DialogInterface dialog) {
						Toast.makeText(CreateAccountActivitySurvey.this,R.string.canceled, Toast.LENGTH_SHORT).show();
		        	}
		        })
				.create();
			// A no-op listener makes the positive button exist; its real handler is attached after
			// show().
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}});
			// Buttons exist only once the dialog is shown, which is why it is shown here before
			// getButton.
			dialog.show();
			final AlertDialog finalDialogYears=dialog;
			Button okButtonYears = finalDialogYears.getButton(AlertDialog.BUTTON_POSITIVE);
			// Replacing the button's View listener stops the dialog from closing by itself, so an
			// invalid year leaves it open for another try.
			okButtonYears.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
					Editable value = input.getText();
		            String is=value.toString();
		            int i=0;
		            try {
		            	// On a parse failure i stays 0, which fails the range test below.
		            	i = Integer.parseInt(is);
		            } catch (NumberFormatException nfe) {
		            }
		        	// Only 1941 to 2010 pass: "1985" is accepted, while "2011" and "1940" are
		        	// rejected with a toast.
		        	if(is.trim().length()==0 || !(i>1940 && i<2011)){
		        		Toast.makeText(CreateAccountActivitySurvey.this,R.string.enter_a_valid_year, Toast.LENGTH_SHORT).show();
		        	}else{
					    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					    // Hide the keyboard before moving on so it does not cover the next list.
					    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			        	arListStringBuffer.add(3,is);
			        	showDialog(++dialogID);
				        finalDialogYears.dismiss();
		        	}
		        	
		        }
			});
			return dialog;
			
		case 4 :
			// Job positions from R.array.jobs are stored 1-based in slot 4.
			dialog = new AlertDialog.Builder(CreateAccountActivitySurvey.this)
			    .setTitle("직업")
			    .setItems(R.array.jobs,
			    		new DialogInterface.OnClickListener(){
			                public void onClick(DialogInterface dialog, int which){
			                	// 1, 2, 3, ...
			                	arListStringBuffer.add(4,""+(which+1));
			            		showDialog(++dialogID);
			            	}
			            })
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        	public void onCancel(DialogInterface dialog) {
						Toast.makeText(CreateAccountActivitySurvey.this,R.string.canceled, Toast.LENGTH_SHORT).show();
		        	}
		        })
			    .create();
			return dialog;
			
		case 5 :
			dialog = new AlertDialog.Builder(CreateAccountActivitySurvey.this)
				.setTitle(R.string.select_interests)
				.setMultiChoiceItems(R.array.interests, null,
				    new DialogInterface.OnMultiChoiceClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton,
				                boolean isChecked) {
				            // Record each toggle by its position so the flags mirror the list's
				            // check marks.
				            arListInterests.set(whichButton,isChecked);
				        }
				    }

				)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        	public void onCancel(DialogInterface dialog) {
						Toast.makeText(CreateAccountActivitySurvey.this,R.string.canceled, Toast.LENGTH_SHORT).show();
		        	}
		        })
				.create();
			// The positive button is labelled select-all and the negative one confirm; both get
			// no-op listeners here and real View listeners after show().
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.all_select), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}});
			dialog.show();
			final ListView listView = dialog.getListView();
			
			Button selectAllButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			selectAllButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	// Checks every row in the list view and sets the matching flag, so the flags
		        	// stay in step with what is displayed.
		        	for(int i=0;i<listView.getCount();i++){
		        		listView.setItemChecked(i, true);
		        		arListInterests.set(i,true);
		        	}
		        }
			});

			final AlertDialog finalDialog=dialog;
			final Button okButton = finalDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			okButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	int count=0;
		        	stringInterests="";
		        	// Builds a comma-prefixed list of 1-based positions; checks at 0, 2, 4, 5 and
		        	// 7 give ",1,3,5,6,8".
		        	for(int i=0;i<arListInterests.size();i++){
		        		if(arListInterests.get(i)){
		        			count++;
		        			stringInterests=stringInterests + "," + (i+1);
		        		}
		        	}
		        	// At least five interests are required; substring(1) drops the leading comma,
		        	// giving "1,3,5,6,8".
		        	if(count>=5){
		        		stringInterests=stringInterests.substring(1);
		        		showDialog(++dialogID);
			            // Dismissed only on success, so with fewer than five picks the dialog
			            // stays open.
			            finalDialog.dismiss();
		        	}else{
		        		Toast.makeText(CreateAccountActivitySurvey.this,R.string.choose_five, Toast.LENGTH_SHORT).show();
		        	}
		        }
			});
			return dialog;
			
		case 6 :
			// Two-level region pick: the first list stores the region in slot 5 and sets loc2,
			// then a second list built from loc2 stores the sub-region in slot 6 and completes the
			// survey.
			dialog = new AlertDialog.Builder(CreateAccountActivitySurvey.this)
			    .setTitle(R.string.alert_live)
			    .setItems(R.array.location_korea,
			    		new DialogInterface.OnClickListener(){
			                public void onClick(DialogInterface dialog, int which){
			                	// 1, 2, 3, ...
			                	arListStringBuffer.add(5,""+(which+1));
			                	
			                	// Region positions 0 to 15 each map to their own sub-region array;
			                	// any other position falls back to location_00.
			                	switch(which){
			                	case 0 :
			                		loc2=R.array.location_00;
			                		break;
			                	case 1 :
			                		loc2=R.array.location_01;
			                		break;
			                	case 2 :
			                		loc2=R.array.location_02;
			                		break;
			                	case 3 :
			                		loc2=R.array.location_03;
			                		break;
			                	case 4 :
			                		loc2=R.array.location_04;
			                		break;
			                	case 5 :
			                		loc2=R.array.location_05;
			                		break;
			                	case 6 :
			                		loc2=R.array.location_06;
			                		break;
			                	case 7 :
			                		loc2=R.array.location_07;
			                		break;
			                	case 8 :
			                		loc2=R.array.location_08;
			                		break;
			                	case 9 :
			                		loc2=R.array.location_09;
			                		break;
			                	case 10 :
			                		loc2=R.array.location_10;
			                		break;
			                	case 11 :
			                		loc2=R.array.location_11;
			                		break;
			                	case 12 :
			                		loc2=R.array.location_12;
			                		break;
			                	case 13 :
			                		loc2=R.array.location_13;
			                		break;
			                	case 14 :
			                		loc2=R.array.location_14;
			                		break;
			                	case 15 :
			                		loc2=R.array.location_15;
			                		break;
			                	default :
			                		loc2=R.array.location_00;
			                		break;
			                	}
			                	
			                	// Built and shown directly rather than through showDialog, so it
			                	// is rebuilt with the current loc2 on each pick.
			                	new AlertDialog.Builder(CreateAccountActivitySurvey.this)
			                	    .setTitle(R.string.alert_live)
			                	    .setItems(loc2,
			                	    		new DialogInterface.OnClickListener(){
			                	                public void onClick(DialogInterface dialog, int which){
			                	                	// 1, 2, 3, ...
			                	                	arListStringBuffer.add(6,""+(which+1));
			                	            		
			                	                	// refresh arListString
			                	                	arListString.clear();
			                	                	// addAll copies the entries, so arListString keeps
			                	                	// these answers while a redo of the survey refills
			                	                	// the buffer.
			                	                	arListString.addAll(arListStringBuffer);
			                	            		
			                	            		tv2.setVisibility(View.VISIBLE);
			                	            		tv3.setVisibility(View.VISIBLE);
			                	            		// Relabelling the button makes the next click call
			                	            		// create() instead of restarting the survey.
			                	            		btNext.setText(R.string.create_account);
			                	            	}
			                	            })
			                		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			                        	public void onCancel(DialogInterface dialog) {
			        						Toast.makeText(CreateAccountActivitySurvey.this,R.string.canceled, Toast.LENGTH_SHORT).show();
			                        	}
			                        })
			                	    .show();

			            	}
			            })
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        	public void onCancel(DialogInterface dialog) {
						Toast.makeText(CreateAccountActivitySurvey.this,R.string.canceled, Toast.LENGTH_SHORT).show();
		        	}
		        })
			    .create();
			return dialog;
			
		case 7 :
			// Same final step as the sub-region list in dialog 6, but always over location_01.
			dialog = new AlertDialog.Builder(CreateAccountActivitySurvey.this)
			    .setTitle(R.string.alert_live)
			    .setItems(R.array.location_01,
			    		new DialogInterface.OnClickListener(){
			                public void onClick(DialogInterface dialog, int which){
			                	// 1, 2, 3, ...
			                	arListStringBuffer.add(6,""+(which+1));
			            		
			                	// refresh arListString
			                	arListString.clear();
			                	arListString.addAll(arListStringBuffer);
			            		
			            		tv2.setVisibility(View.VISIBLE);
			            		tv3.setVisibility(View.VISIBLE);
			            		btNext.setText(R.string.create_account);
			            	}
			            })
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        	public void onCancel(DialogInterface dialog) {
						Toast.makeText(CreateAccountActivitySurvey.this,R.string.canceled, Toast.LENGTH_SHORT).show();
		        	}
		        })
			    .create();
			return dialog;
			
		case Integer.MAX_VALUE :
			// Warning for a phone number that is already registered; unlike the two below, it has
			// a message body.
			return new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.warning)
			.setMessage(R.string.already_subscribed)
			.setPositiveButton(R.string.confirm, null)
			.create();
			
		case Integer.MAX_VALUE-1 :
		case Integer.MAX_VALUE-2 :
			return new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(id == Integer.MAX_VALUE-1 ? R.string.already_join_email : R.string.already_nickname)
			.setPositiveButton(R.string.confirm, null)
			.create();
			
		// Unknown ids produce no dialog.
		default : 
			dialog = null;
			return dialog;
		}
	}
    
    
    
} // class
