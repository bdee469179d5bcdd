/*
 * Builds the app's main tab screen, with four visible tabs for the ad list, my page, the store and
 * settings, plus a hidden fifth tab. In onCreate it clears the pending notification and installs a
 * custom title bar whose left_text label names the selected tab. It reads three boolean flags from
 * the "GeneralInfo" preferences to choose between the plain and "_n" icon variants for the
 * settings tab. The look of the selected tab is done by hand: its icon is swapped to an "on"
 * drawable, its title set white and its background set to custom_tabwidget_clicked, while the
 * others get "off" icons, #909090 titles and the normal background. The flags are read once in
 * onCreate and kept in fields, so the tab-change listener registered at the end reuses those same
 * values every time it redraws the tabs.
 */
package kr.co.ixmenex.adlatte;

import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import kr.co.ixmenex.adlatte.pref.PrefInfos;

public class TabBarActivity extends TabActivity{
	
	/**
	 * isNoticeSet, isNoticeSet_e and newVersion_check are only read from preferences in onCreate
	 * and never written here; if any of them is true, the fourth tab shows the "_n" icons instead
	 * of the plain ones.
	 */
	boolean isNoticeSet;
	boolean isNoticeSet_e;
	boolean newVersion_check;
	
	/**
	 * Handle on the private "GeneralInfo" preferences file that the three flags are read from.
	 */
	SharedPreferences prefGeneral;
	
	/**
	 * Used once, to cancel the notification posted under PrefInfos.NOTIFICATION_ID, so opening
	 * this screen clears it from the status bar.
	 */
	NotificationManager notificationManager; 		//the manager of notifications
    
    @Override
    public void onCreate(Bundle savedInstanceState){
    	// Everything below runs once per creation; the tab indicators, styles and listener are all
    	// set up in this one pass.
    	super.onCreate(savedInstanceState);
    	
    	//get the notificationManager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        //cancel the notification
        notificationManager.cancel(PrefInfos.NOTIFICATION_ID);
    	
    	// The custom title feature has to be requested before setContentView; Android throws if a
    	// window feature is requested after content has been added.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.tab_main);
    	
        // Each flag defaults to false when its key has never been written.
        prefGeneral = getSharedPreferences("GeneralInfo", MODE_PRIVATE);
    	// These values stay fixed for the activity's lifetime, because neither the listener nor
    	// anything else here reads the preferences again.
    	isNoticeSet = prefGeneral.getBoolean("isNoticeSet", false);
    	isNoticeSet_e = prefGeneral.getBoolean("isNoticeSet_e", false);
    	newVersion_check = prefGeneral.getBoolean("newVersion_check", false);
    	
    	// Must come after setContentView so the custom_title layout is inflated into the window;
    	// the left_text lookup on the next line only finds the view after this call.
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		// Declared final so the anonymous tab-change listener can capture it and update the title
		// label on every tab switch.
		final TextView leftText = (TextView) findViewById(R.id.left_text);
    	
    	/*
    	 * 푸시메시지를 전달받아서 알림이 울린후에 Notification 의 객체를 클릭하면
    	 * 실행되어 두번째 페이지와 메시지 페이지 두개를 실행하는 부분
    	 */
    	
        final TabHost tabhost = getTabHost();
        // The order of addTab calls fixes the tab widget child indices used everywhere below: 0
        // ads, 1 my page, 2 store, 3 settings, 4 the hidden tab.
        tabhost.addTab(tabhost.newTabSpec("first_tab")
				.setIndicator(getString(R.string.advertisement_list), getResources().getDrawable(R.drawable.ic_1_on))
				.setContent(new Intent(this,  AdActivity.class)));
      
        tabhost.addTab(tabhost.newTabSpec("second_tab")
				.setIndicator(getString(R.string.mypage), getResources().getDrawable(R.drawable.ic_2_off))
				.setContent(new Intent(this, MyPageActivity.class)));
      
        tabhost.addTab(tabhost.newTabSpec("third_tab")
				.setIndicator(getString(R.string.latte_store), getResources().getDrawable(R.drawable.ic_3_off))
				.setContent(new Intent(this, StoreActivity.class)));
      
        //Latest setting switch
        if((isNoticeSet == false) && (newVersion_check == false) && (isNoticeSet_e == false)){
            // Plain ic_4_off is used only when all three flags are false; for example, isNoticeSet
            // true with the other two false gives ic_4_off_n from the else branch.
            tabhost.addTab(tabhost.newTabSpec("forth_tab")
    				.setIndicator(getString(R.string.main_tab_8), getResources().getDrawable(R.drawable.ic_4_off))
    				.setContent(new Intent(this, PrefActivity.class)));
  		}else{
            tabhost.addTab(tabhost.newTabSpec("forth_tab")
    				.setIndicator(getString(R.string.main_tab_8), getResources().getDrawable(R.drawable.ic_4_off_n))
    				.setContent(new Intent(this, PrefActivity.class)));
  		}
  		
       // The fifth tab gets an empty LinearLayout as its indicator and is hidden right after, so
       // it is the child at index 4; it still points at PrefActivity like the fourth tab.
       tabhost.addTab(tabhost.newTabSpec("no_tab")
				.setIndicator(new LinearLayout(this))
				.setContent(new Intent(this, PrefActivity.class)));
       
       //hide the placeholder tab
       tabhost.getTabWidget().getChildAt(4).setVisibility(View.GONE);
       
       // Background for the whole tab strip; each visible tab's own background is set separately
       // below to mark which one is selected.
       tabhost.getTabWidget().setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
       
       // This flag is set when the activity is opened from a new-message notification. It is false
       // when the key or the extras are absent.
       Bundle bundle = getIntent().getExtras();
       boolean isFromNewMessageNoti = bundle != null && bundle.getBoolean("isFromNewMessageNoti", false);
       
       // When opened from a new-message notification, the second tab is selected and styled, then
       // the message screen is started on top of this one.
       if(isFromNewMessageNoti){
           //첫번째 Icon set
           ImageView icon1 = (ImageView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.icon);
           // The indicators were created with the first tab showing ic_1_on, so it must be
           // switched off here while the second tab is turned on.
           icon1.setImageResource(R.drawable.ic_1_off);
            
           //두번째 Icon set 
           ImageView icon2 = (ImageView) tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.icon);
           icon2.setImageResource(R.drawable.ic_2_on);
            
           //세번째 Icon set
           ImageView icon3 = (ImageView) tabhost.getTabWidget().getChildAt(2).findViewById(android.R.id.icon);
           icon3.setImageResource(R.drawable.ic_3_off);
            
           //네번째 Icon set
           if((isNoticeSet == false) && (newVersion_check == false) && (isNoticeSet_e == false)){
               // Same three-flag rule as at creation: the plain ic_4_off only when every flag is
               // false, otherwise ic_4_off_n.
               ImageView icon4 = (ImageView) tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.icon);
               icon4.setImageResource(R.drawable.ic_4_off);
    		} else{
               ImageView icon4 = (ImageView) tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.icon);
               icon4.setImageResource(R.drawable.ic_4_off_n);
    		}
           
           //첫번째 Text set
           TextView title1 = (TextView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
           // Titles of unselected tabs get the #909090 color and the selected tab's title gets
           // white, matching the listener's second_tab branch.
           title1.setTextColor(Color.parseColor("#909090"));
           
           //두번째 Text set
           TextView title2 = (TextView) tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
           title2.setTextColor(Color.WHITE);
           
           //세번째 Text set
           TextView title3 = (TextView) tabhost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
           title3.setTextColor(Color.parseColor("#909090"));
           
           //네번째 Text set
           TextView title4 = (TextView) tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.title);
           title4.setTextColor(Color.parseColor("#909090"));
           
           // Shows the my-page label in the custom title bar, since the second tab is the one
           // being selected.
           leftText.setText(getString(R.string.mypage));
           
           tabhost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
           // Only index 1 gets the clicked background; indices 0, 2 and 3 get the normal one.
           tabhost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_clicked));
           tabhost.getTabWidget().getChildAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
           tabhost.getTabWidget().getChildAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
          
           // The change listener is only registered at the end of onCreate, so this switch fires
           // no styling callback; that is why the icons, titles, label and backgrounds are all set
           // by hand above.
           tabhost.setCurrentTab(1);
           
           // Started after the tab switch, so the message screen opens over the tab screen that
           // already shows the second tab.
           Intent goToChatIntent = new Intent(this, MyPageActivityMessage.class);
           // The notification flag is passed on to the message screen under the same key.
           goToChatIntent.putExtra("isFromNewMessageNoti", true);
           startActivity(goToChatIntent);
       } else{
		  // Default path: the first tab counts as selected. Its ic_1_on icon and the other tabs'
		  // off icons were already set when the tabs were added, so only backgrounds and title
		  // colors are set here.
		  tabhost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_clicked));
		  tabhost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
		  tabhost.getTabWidget().getChildAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
		  tabhost.getTabWidget().getChildAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
		  //첫번째 Text set
	      TextView title1 = (TextView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
	      // White marks the selected first tab; the other three titles below use #909090.
	      title1.setTextColor(Color.WHITE);
	         
	      //두번째 Text set
	      TextView title2 = (TextView) tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
	      title2.setTextColor(Color.parseColor("#909090"));
	         
	      //세번째 Text set
	      TextView title3 = (TextView) tabhost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
	      title3.setTextColor(Color.parseColor("#909090"));
	         
	      //네번째 Text set
	      TextView title4 = (TextView) tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.title);
	      title4.setTextColor(Color.parseColor("#909090"));
	         
		  // As in the other branch, the listener is not registered yet, so this selection fires no
		  // callback and relies on the styling done just above.
		  tabhost.setCurrentTab(0);
	   }
       
       // Registered last so the selections made above do not trigger it. Each branch redraws all
       // four visible tabs: icon, title color and background, plus the title-bar label in the
       // branches that set it. An unknown tab ID, including "no_tab", matches no branch and
       // changes nothing.
       tabhost.setOnTabChangedListener(new OnTabChangeListener(){
    	   public void onTabChanged(String tabId){
    		   // Tab IDs are compared with the exact strings given to newTabSpec, so renaming a
    		   // tab spec means changing the matching branch here too.
    		   if(tabId.equals("first_tab")){
    			   //기본상태 설정(선택된 Tab)
    			   leftText.setText(getString(R.string.advertisement_list));
    			   
    			   //첫번째 Icon set
    			   ImageView icon1 = (ImageView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.icon);
    			   // Switching back to the first tab has to restore its "on" icon, because the
    			   // other branches replace it with ic_1_off.
    			   icon1.setImageResource(R.drawable.ic_1_on);
    			   
    			   //두번째 Icon set 
    			   ImageView icon2 = (ImageView) tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.icon);
    			   icon2.setImageResource(R.drawable.ic_2_off);
    			   
    			   //세번째 Icon set
    			   ImageView icon3 = (ImageView) tabhost.getTabWidget().getChildAt(2).findViewById(android.R.id.icon);
    			   icon3.setImageResource(R.drawable.ic_3_off);
    			   
    			   //네번째 Icon set - Latest update switch
    			   if((isNoticeSet == false) && (newVersion_check == false) && (isNoticeSet_e == false)){
    				   // The settings icon keeps the same plain-or-"_n" choice, using the flags
    				   // captured in onCreate rather than re-reading the preferences.
    				   ImageView icon4 = (ImageView) tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.icon);
    				   icon4.setImageResource(R.drawable.ic_4_off);
       			   }else{
       				   ImageView icon4 = (ImageView) tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.icon);
       				   icon4.setImageResource(R.drawable.ic_4_off_n);
       			   }
    			   
    			   //첫번째 Text set
				   TextView title1 = (TextView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
				   title1.setTextColor(Color.WHITE);
		 
				   //두번째 Text set
				   TextView title2 = (TextView) tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
				   title2.setTextColor(Color.parseColor("#909090"));
	 
				   //세번째 Text set
				   TextView title3 = (TextView) tabhost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
				   title3.setTextColor(Color.parseColor("#909090"));
		 
				   //네번째 Text set
				   TextView title4 = (TextView) tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.title);
				   title4.setTextColor(Color.parseColor("#909090"));
	 
				   //기본상태 아이콘 설정(첫번째 아이콘이 눌려지고 나머지 아이콘은 보통효과)
				   tabhost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_clicked));
				   tabhost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
				   tabhost.getTabWidget().getChildAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
				   tabhost.getTabWidget().getChildAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
		
    		   }else if(tabId.equals("second_tab")){
    			   //두번째 Tab 의 변경click event
    			   //첫번째 Icon set
    			   ImageView icon1 = (ImageView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.icon);
    			   // Second-tab branch: the same styling as the notification path in onCreate,
    			   // with index 1 made active and the rest made inactive.
    			   icon1.setImageResource(R.drawable.ic_1_off);
    			   
    			   //두번째 Icon set 
    			   ImageView icon2 = (ImageView) tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.icon);
    			   icon2.setImageResource(R.drawable.ic_2_on);
    			   
    			   //세번째 Icon set
    			   ImageView icon3 = (ImageView) tabhost.getTabWidget().getChildAt(2).findViewById(android.R.id.icon);
    			   icon3.setImageResource(R.drawable.ic_3_off);
    			   
    			   //네번째 Icon set - Latest setting
    			   if((isNoticeSet == false) && (newVersion_check == false) && (isNoticeSet_e == false)){
    				   ImageView icon4 = (ImageView) tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.icon);
    				   icon4.setImageResource(R.drawable.ic_4_off);
       			   }else{
       				   ImageView icon4 = (ImageView) tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.icon);
       				   icon4.setImageResource(R.drawable.ic_4_off_n);
       			   }
    			   
    			   //첫번째 Text set
				   TextView title1 = (TextView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
				   title1.setTextColor(Color.parseColor("#909090"));
		         
				   //두번째 Text set
				   TextView title2 = (TextView) tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
				   title2.setTextColor(Color.WHITE);
		         
				   //세번째 Text set
				   TextView title3 = (TextView) tabhost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
				   title3.setTextColor(Color.parseColor("#909090"));
		         
				   //네번째 Text set
				   TextView title4 = (TextView) tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.title);
				   title4.setTextColor(Color.parseColor("#909090"));
		         
				   // The label text matches the indicator label of the second tab.
				   leftText.setText(getString(R.string.mypage));
		         
				   tabhost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
				   tabhost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_clicked));
				   tabhost.getTabWidget().getChildAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
				   tabhost.getTabWidget().getChildAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
		
   			    }else if(tabId.equals("third_tab")){
   			    	//3번쨰 tab 상태 설정
   			    	//첫번째 Icon set
				   ImageView icon1 = (ImageView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.icon);
				   // Third-tab branch: store icon on, all the others off, with the fourth still
				   // following the flag rule.
				   icon1.setImageResource(R.drawable.ic_1_off);
				    
				   //두번째 Icon set 
				   ImageView icon2 = (ImageView) tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.icon);
				   icon2.setImageResource(R.drawable.ic_2_off);
				    
				   //세번째 Icon set
				   ImageView icon3 = (ImageView) tabhost.getTabWidget().getChildAt(2).findViewById(android.R.id.icon);
				   icon3.setImageResource(R.drawable.ic_3_on);
				    
				   //네번째 Icon set - Latest Setting switch
		           if((isNoticeSet == false) && (newVersion_check == false) && (isNoticeSet_e == false)){
		        	   ImageView icon4 = (ImageView) tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.icon);
		        	   icon4.setImageResource(R.drawable.ic_4_off);
		           } else{
		        	   ImageView icon4 = (ImageView) tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.icon);
		        	   icon4.setImageResource(R.drawable.ic_4_off_n);
		           }
				   
				   //첫번째 Text set
				   TextView title1 = (TextView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
				   title1.setTextColor(Color.parseColor("#909090"));
		         
				   //두번째 Text set
				   TextView title2 = (TextView) tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
				   title2.setTextColor(Color.parseColor("#909090"));
		         
				   //세번째 Text set
				   TextView title3 = (TextView) tabhost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
				   // Only the store title is white in this branch.
				   title3.setTextColor(Color.WHITE);
		         
				   //네번째 Text set
				   TextView title4 = (TextView) tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.title);
				   title4.setTextColor(Color.parseColor("#909090"));
		         
				   // The title bar shows the store label, the same string used for that tab's
				   // indicator.
				   leftText.setText(getString(R.string.latte_store));      
		         
				   // Index 2 alone gets the clicked background here.
				   tabhost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
				   tabhost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
				   tabhost.getTabWidget().getChildAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_clicked));
				   tabhost.getTabWidget().getChildAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
			
    			} else if(tabId.equals("forth_tab")){
    				//네번쨰 tab 상태 설정
    				//첫번째 Icon set
		            ImageView icon1 = (ImageView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.icon);
		            // Fourth-tab branch: the first three icons are turned off and the settings
		            // icon switches to its "on" form.
		            icon1.setImageResource(R.drawable.ic_1_off);
		            
		            //두번째 Icon set 
		            ImageView icon2 = (ImageView) tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.icon);
		            icon2.setImageResource(R.drawable.ic_2_off);
		            
		            //세번째 Icon set
		            ImageView icon3 = (ImageView) tabhost.getTabWidget().getChildAt(2).findViewById(android.R.id.icon);
		            icon3.setImageResource(R.drawable.ic_3_off);
		            
		            //네번째 Icon set
            				            
		            if((isNoticeSet == false) && (newVersion_check == false) && (isNoticeSet_e == false)){
		            	// While selected, the settings tab uses ic_4_on when all three flags are
		            	// false and ic_4_on_n otherwise, mirroring the off/off_n choice made in
		            	// the other branches.
		            	ImageView icon4 = (ImageView) tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.icon);
		            	icon4.setImageResource(R.drawable.ic_4_on);
		            } else{
		            	ImageView icon4 = (ImageView) tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.icon);
		            	icon4.setImageResource(R.drawable.ic_4_on_n);
		            }
		            
		            
		            //첫번째 Text set
		            TextView title1 = (TextView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
		            title1.setTextColor(Color.parseColor("#909090"));
		            
		            //두번째 Text set
		            TextView title2 = (TextView) tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
		            title2.setTextColor(Color.parseColor("#909090"));
		            
		            //세번째 Text set
		            TextView title3 = (TextView) tabhost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
		            title3.setTextColor(Color.parseColor("#909090"));
		            
		            //네번째 Text set
		            TextView title4 = (TextView) tabhost.getTabWidget().getChildAt(3).findViewById(android.R.id.title);
		            // White title for the selected settings tab, #909090 for the rest.
		            title4.setTextColor(Color.WHITE);
		            
		            // Label and backgrounds are set last, with index 3 getting the clicked
		            // background and the other three the normal one.
		            leftText.setText(getString(R.string.main_tab_8));
		            tabhost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
		            tabhost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
		            tabhost.getTabWidget().getChildAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_normal));
		            tabhost.getTabWidget().getChildAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tabwidget_clicked));
    			}
    		   }
       });
    }
}
