/*
 * Runs a once-a-month profile re-survey: the main button first asks the server whether a new
 * survey is allowed, then walks the user through a chain of dialogs, and a later click uploads the
 * answers. Network calls run on worker threads. Each reports back by posting one of the Runnable
 * fields to handler, and every one of those Runnables dismisses mDialog before acting. The dialog
 * chain is driven by dialogID, which each answer advances with showDialog(++dialogID) while
 * writing into arListStringBuffer at fixed slots. Only when the last district is picked is the
 * buffer copied into arListString, which sendSurvey reads slot by slot.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PrefActivityAccountSurvey extends Activity implements
		OnClickListener {
	SharedPreferences prefUserProfile;
	/**
	 * arListStringBuffer collects answers while the dialogs run, and arListString holds the last
	 * complete set for upload. Slots are 0 sex, 1 married, 2 car, 3 birth year, 4 job number, 5
	 * region number and 6 district number.
	 */
	ArrayList<String> arListString, arListStringBuffer;
	/**
	 * One flag per interest list position; the multi-choice dialog replaces entries by index, so
	 * the slots must already exist.
	 */
	ArrayList<Boolean> arListInterests;
	TextView tv1, tv2, tv3;
	Button bt;
	/**
	 * Written by DomParser on the worker thread before mCheckNo is posted, then formatted into the
	 * Integer.MAX_VALUE dialog.
	 */
	String lastSurveyTime;
	/**
	 * Created by checkLastSurvey and sendSurvey, then dismissed and set back to null by whichever
	 * result Runnable runs.
	 */
	ProgressDialog mDialog = null;
	/**
	 * Comma-joined 1-based interest numbers built by the interests dialog's confirm button, for
	 * example "1,3,5,7,9".
	 */
	String stringInterests;
	/**
	 * Id of the current survey dialog; 0 to 6 are the question steps and Integer.MAX_VALUE is the
	 * "not yet" notice.
	 */
	int dialogID = 0;
	// 핸들러
	final Handler handler = new Handler();

	/**
	 * Posted when there is no active connected network; the activity stays open so the user can
	 * try again.
	 */
	final Runnable mNoNetwork = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;

			// 네트워크 오류시의 예외처리
			Toast.makeText(PrefActivityAccountSurvey.this,
					R.string.network_error_msg, Toast.LENGTH_SHORT).show();

		}
	};

	/**
	 * The server answered OK to the upload, so the screen closes.
	 */
	final Runnable mUploadSuccess = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;

			finish();

		}
	};

	/**
	 * The server answered NO to the upload; the toast tells the user a survey was taken recently.
	 */
	final Runnable mUploadNO = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;

			// 설문시 예외처리
			Toast.makeText(PrefActivityAccountSurvey.this,
					R.string.last_survey_in_30, Toast.LENGTH_SHORT).show();

		}
	};

	/**
	 * Posted for any other upload reply, and also by DomParser when the check reply can't be read,
	 * so both cases show the network error toast.
	 */
	final Runnable mUploadFail = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;

			// 설문시 예외처리
			Toast.makeText(PrefActivityAccountSurvey.this,
					R.string.network_error_msg, Toast.LENGTH_SHORT).show();

		}
	};

	/**
	 * The server allows a survey. dialogID is reset so the chain starts at the sex question even
	 * if an earlier run stopped partway.
	 */
	final Runnable mCheckSuccess = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;
			dialogID = 0;
			showDialog(dialogID);

		}
	};

	/**
	 * The server refuses a survey; the notice dialog's confirm and cancel both close the activity.
	 */
	final Runnable mCheckNo = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;
			showDialog(Integer.MAX_VALUE);

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title needs requestWindowFeature before setContentView and setFeatureInt after
		// it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.pref_account_survey);
		getWindow()
				.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		TextView tvTitle = (TextView) findViewById(R.id.left_text);
		tvTitle.setText(R.string.resurvey);

		prefUserProfile = getSharedPreferences("UserProfile",
				Context.MODE_PRIVATE);
		arListString = new ArrayList<String>();
		arListStringBuffer = new ArrayList<String>();
		arListInterests = new ArrayList<Boolean>();

		// Sixteen false flags, one per interest position the dialog may set.
		for (int i = 0; i < 16; i++) {
			arListInterests.add(i, false);
		}

		tv1 = (TextView) findViewById(R.id.pref_survey_tv_1);
		tv2 = (TextView) findViewById(R.id.pref_survey_tv_2);
		tv3 = (TextView) findViewById(R.id.pref_survey_tv_survey_again);
		bt = (Button) findViewById(R.id.pref_survey_bt_survey);

		// The "survey again" link stays hidden until a full answer set exists.
		tv3.setVisibility(View.GONE);

		tv1.setText(R.string.please_answer);
		tv2.setText(R.string.resurvey_once_a_month);
		bt.setText(R.string.survey_start);

		tv3.setOnClickListener(this);
		bt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		if (v == bt) {
			// 버튼 문구에 따라 설문 가능 여부 확인 또는 설문 전송
			// The button label doubles as the state. survey_start means no complete answer set
			// exists yet. Once the location step sets to_save, the next click uploads.
			if (bt.getText().toString().equals(getString(R.string.survey_start))) {
				checkLastSurvey();
			} else {
				sendSurvey();
			}
		} else if (v == tv3) {
			// Restarts the question chain from the first dialog without another server check; the
			// stored answers stay until the new run completes.
			dialogID = 0;
			showDialog(dialogID);
		}
	}

	/**
	 * Shows a progress dialog, then on a worker thread checks connectivity and asks the server for
	 * the last survey time. DomParser turns the reply into mCheckSuccess, mCheckNo or mUploadFail.
	 */
	public void checkLastSurvey() {

		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {

				ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (mgr.getActiveNetworkInfo() != null
						&& mgr.getActiveNetworkInfo().isConnected()) {

					// A missing user_id falls back to "0".
					String user_id = prefUserProfile.getString("user_id", "0");

					// ad_quest_time 서버 전송!
					String ad_check_survey_url = "http://survey-api.example"
							+ "/ad_mobile/ad_quest_time.php?" + "user_id="
							+ Uri.encode(user_id);

					// A blocking download, which is why this runs off the main thread.
					String quest_time_string = AdUtils
							.DownloadHtml(ad_check_survey_url);
					DomParser(quest_time_string);

				} else {
					// 네트워크 오류시의 예외처리
					handler.post(mNoNetwork);
				}
			}
		}).start();

	}

	/**
	 * Same threading pattern as checkLastSurvey. It reads slots 0 to 6 of arListString, which are
	 * filled from the buffer when the last district is picked, and passes each value through
	 * Uri.encode.
	 */
	public void sendSurvey() {
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {

				ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (mgr.getActiveNetworkInfo() != null
						&& mgr.getActiveNetworkInfo().isConnected()) {

					String user_id = prefUserProfile.getString("user_id", "0");
					// This sends the age: this year minus the birth year stored in slot 3.
					String years = String
							.valueOf(Calendar.getInstance().get(Calendar.YEAR)
									- Integer
											.valueOf(arListString.get(3)));
					String location1 = arListString.get(5);
					String location2 = arListString.get(6);
					String job = arListString.get(4);
					String sex = arListString.get(0);
					String married = arListString.get(1);
					String car = arListString.get(2);
					String interest = stringInterests;

					// ad_update_quest 서버 전송!
					String ad_update_quest_url = "http://survey-api.example"
							+ "/ad_mobile/ad_update_quest.php?&" + "user_id="
							+ Uri.encode(user_id) + "&" + "years="
							+ Uri.encode(years) + "&" + "location1="
							+ Uri.encode(location1) + "&" + "location2="
							+ Uri.encode(location2) + "&" + "job="
							+ Uri.encode(job) + "&" + "sex=" + Uri.encode(sex)
							+ "&" + "married=" + Uri.encode(married) + "&"
							+ "car=" + Uri.encode(car) + "&" + "interest="
							+ Uri.encode(interest);

					// Replies are compared exactly, trailing newline included, so "OK" without the
					// newline counts as a failure.
					String update_quest_string = AdUtils
							.DownloadHtml(ad_update_quest_url);
					// OK: 저장 성공, NO: 최근 설문 있음, 그 외: 오류
					if (update_quest_string.equals("OK\n")) {
						handler.post(mUploadSuccess);
					} else if (update_quest_string.equals("NO\n")) {
						handler.post(mUploadNO);
					} else {
						handler.post(mUploadFail);
					}

				} else {
					// 네트워크 오류시의 예외처리
					handler.post(mNoNetwork);
				}
			}
		}).start();
	}

	/**
	 * Runs on the check worker thread. Any exception, from an unparsable reply to a missing TIME
	 * element or attribute, ends in mUploadFail.
	 */
	private void DomParser(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {
				// With DOCTYPE declarations disallowed, a reply carrying one fails to parse and
				// lands in the catch below.
				factory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
			} catch (ParserConfigurationException e) {
				// 기능을 지원하지 않는 파서는 엔티티 확장만 끔
				factory.setExpandEntityReferences(false);
			}
			DocumentBuilder builder = factory.newDocumentBuilder();

			// The reply string is re-encoded as UTF-8 bytes for the parser.
			InputStream istream = new ByteArrayInputStream(xml.getBytes("utf-8"));

			Document doc = builder.parse(istream);

			Element root = doc.getDocumentElement();

			Node ele_time = root.getElementsByTagName("TIME").item(0);

			// TIME 요소의 속성: 설문 가능 여부, 마지막 설문 시간
			NamedNodeMap attrs = ele_time.getAttributes();
			// Attributes are taken by position, the first as the YES flag and the second as the
			// last survey time, not by name.
			Node attr_flag = attrs.item(0);
			Node attr_time = attrs.item(1);

			// 설문시 예외처리
			if (attr_flag.getNodeValue().equals("YES")) {
				handler.post(mCheckSuccess);
			} else {
				// Stored before posting, so mCheckNo's dialog can format it.
				lastSurveyTime = attr_time.getNodeValue();
				handler.post(mCheckNo);
			}

		} catch (Exception e) {
			handler.post(mUploadFail);
		}
	}

	// 다이얼로그 핸들러
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds each survey step by id. Activity calls this only the first time an id is shown
		// and reuses the returned dialog afterwards, so setup here runs once per id while the
		// listeners run on every answer.
		switch (id) {
		case 0: //성별
			// Empties the answer buffer before the first question adds to it.
			arListStringBuffer.clear();
			String[] items0={getString(R.string.male),getString(R.string.female)};
			return new AlertDialog.Builder(PrefActivityAccountSurvey.this)
					.setTitle(R.string.sex)
					.setItems(items0, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							switch (which) {
							case 0:
								// add(index, value) inserts at the slot, so each step relies on
								// the earlier steps having filled the lower slots.
								arListStringBuffer.add(0, "M");
								break;
							case 1:
								arListStringBuffer.add(0, "F");
								break;
							}
							// Advancing dialogID and showing the new id chains to the next
							// question; a list dialog closes itself on selection.
							showDialog(++dialogID);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Toast.makeText(PrefActivityAccountSurvey.this,
									R.string.canceled, Toast.LENGTH_SHORT).show();
						}
					}).create();
		case 1: //결혼여부
			String[] items1={getString(R.string.single),getString(R.string.married)};
			return new AlertDialog.Builder(PrefActivityAccountSurvey.this)
					.setTitle(R.string.marital_status)
					.setItems(items1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							switch (which) {
							case 0:
								arListStringBuffer.add(1, "NO");
								break;
							case 1:
								arListStringBuffer.add(1, "YES");
								break;

							}
							showDialog(++dialogID);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Toast.makeText(PrefActivityAccountSurvey.this,
									R.string.canceled, Toast.LENGTH_SHORT).show();
						}
					}).create();

		case 2: // 차량소유 유무
			String[] items2={getString(R.string.possession),getString(R.string.nonpossession)};
			return new AlertDialog.Builder(PrefActivityAccountSurvey.this)
					.setTitle(R.string.car_possession_status)
					.setItems(items2, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							switch (which) {
							case 0:
								// Here the first list item means owning a car, so it maps to
								// "YES".
								arListStringBuffer.add(2, "YES");
								break;
							case 1:
								arListStringBuffer.add(2, "NO");
								break;
							}
							showDialog(++dialogID);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Toast.makeText(PrefActivityAccountSurvey.this,
									R.string.canceled, Toast.LENGTH_SHORT).show();
						}
					}).create();

		case 3: //출생년도

			// Set an EditText view to get user input
			final EditText input = new EditText(this);
			// Numeric input type brings up a number keyboard for the birth year.
			input.setInputType(InputType.TYPE_CLASS_NUMBER); 

			AlertDialog dialogYears = new AlertDialog.Builder(
					PrefActivityAccountSurvey.this)
					.setTitle(R.string.year_of_birth)

					.setView(input)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Toast.makeText(PrefActivityAccountSurvey.this,
									R.string.canceled, Toast.LENGTH_SHORT).show();
						}
					}).create();

			// A placeholder listener makes the dialog create the button, which gets its real
			// handler below.
			dialogYears.setButton(DialogInterface.BUTTON1,
					getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// show() 이후 버튼 리스너를 교체해 자동으로 닫히지 않게 함
						}
					});

			// getButton returns null until the dialog has been shown, so it is shown here before
			// the button is fetched.
			dialogYears.show();

			final AlertDialog finalDialogYears = dialogYears;

			Button okButtonYears = dialogYears.getButton(DialogInterface.BUTTON1);

			okButtonYears.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					boolean wantToCloseDialog = false;
					String inputText = input.getText().toString();
					
					// i stays 0 when parsing fails, and the range check below then rejects it.
					int i = 0;
					try {
						i = Integer.parseInt(inputText);
					} catch (NumberFormatException nfe) {
					}
					
					// Accepted years run from 1941 to 2010. For example "1985" passes, while
					// "1940", "2011" or "abc" (parsed as 0) keep the dialog open.
					if (inputText.trim().length() == 0 || i <= 1940
							             || i >= 2011) {
						// Toast 팝업
						Toast.makeText(PrefActivityAccountSurvey.this,
								R.string.enter_a_valid_year, Toast.LENGTH_SHORT)
								.show();

						wantToCloseDialog = false;
					} else {

						// Hides the soft keyboard so it does not stay up over the next list
						// dialog.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

						arListStringBuffer.add(3, inputText);

						showDialog(++dialogID);

						wantToCloseDialog = true;
					}

					if (wantToCloseDialog)
						finalDialogYears.dismiss();
					// else dialog stays open.
				}
			});
			
			return dialogYears;

		case 4: //직업
			return new AlertDialog.Builder(PrefActivityAccountSurvey.this)
					.setTitle("직업")

					.setItems(R.array.jobs,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									// Job is stored as a 1-based position in the jobs array; the
									// third entry becomes "3".
									arListStringBuffer.add(4, "" + (which + 1));
									showDialog(++dialogID);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Toast.makeText(PrefActivityAccountSurvey.this,
									R.string.canceled, Toast.LENGTH_SHORT).show();
						}
					}).create();

		case 5: // 관심분야
			final AlertDialog dialog = new AlertDialog.Builder(
					PrefActivityAccountSurvey.this)
					.setTitle(R.string.select_interests)
					.setMultiChoiceItems(R.array.interests, null,
							new DialogInterface.OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton, boolean isChecked) {
									// Keeps the flags in step with each checkbox as it is toggled.
									arListInterests.set(whichButton, isChecked);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Toast.makeText(PrefActivityAccountSurvey.this,
									R.string.canceled, Toast.LENGTH_SHORT).show();
						}
					}).create();

			// BUTTON1 is "select all" and BUTTON2 is confirm; both get real handlers after show().
			dialog.setButton(DialogInterface.BUTTON1,
					getString(R.string.all_select),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// show() 이후 버튼 리스너를 교체해 자동으로 닫히지 않게 함
						}
					});

			dialog.setButton(DialogInterface.BUTTON2,
					getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// show() 이후 버튼 리스너를 교체해 자동으로 닫히지 않게 함
						}
					});

			dialog.show();

			final ListView listView = dialog.getListView();
			Button selectAllButton = dialog.getButton(DialogInterface.BUTTON1);
			selectAllButton.setOnClickListener(new Button.OnClickListener() {

				public void onClick(View v) {

					// Checks every row in the list and mirrors it into the flags, leaving the
					// dialog open.
					for (int i = 0; i < listView.getCount(); i++) {
						listView.setItemChecked(i, true);
						arListInterests.set(i, true);
					}
				}
			});

			final AlertDialog finalDialog = dialog;
			Button okButton = dialog.getButton(DialogInterface.BUTTON2);
			okButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					boolean wantToCloseDialog = false;
					int interestChoiceCount = 0;

					// Rebuilt from scratch on each press, so unchecking an item and pressing again
					// drops it.
					stringInterests = "";

					for (int i = 0; i < arListInterests.size(); i++) {
						if (arListInterests.get(i)) {
							interestChoiceCount++;
							stringInterests = stringInterests + "," + (i + 1);
						}
					}

					// At least five choices are required. Positions 0, 2, 4, 6 and 8 build
					// ",1,3,5,7,9", and substring(1) drops the leading comma to give "1,3,5,7,9".
					if (interestChoiceCount >= 5) {

						wantToCloseDialog = true;
						stringInterests = stringInterests.substring(1);
						showDialog(++dialogID);

					} else {
						// Toast 팝업
						Toast.makeText(PrefActivityAccountSurvey.this,
								R.string.choose_five, Toast.LENGTH_SHORT).show();

					}
					if (wantToCloseDialog)
						finalDialog.dismiss();
					// else dialog stays open.
				}

			});
			
			return dialog;

		case 6: // 거주지역
			return new AlertDialog.Builder(PrefActivityAccountSurvey.this)
					.setTitle(R.string.alert_live)

					.setItems(R.array.location_korea,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Region is stored 1-based in slot 5, and the 0-based position
									// picks the district array.
									arListStringBuffer.add(5, "" + (which + 1));

									// Positions 0 to 15 map to their district arrays, and
									// anything else falls back to location_00.
									switch (which) {
									case 0:
										loc2 = R.array.location_00;
										break;
									case 1:
										loc2 = R.array.location_01;
										break;
									case 2:
										loc2 = R.array.location_02;
										break;
									case 3:
										loc2 = R.array.location_03;
										break;
									case 4:
										loc2 = R.array.location_04;
										break;
									case 5:
										loc2 = R.array.location_05;
										break;
									case 6:
										loc2 = R.array.location_06;
										break;
									case 7:
										loc2 = R.array.location_07;
										break;
									case 8:
										loc2 = R.array.location_08;
										break;
									case 9:
										loc2 = R.array.location_09;
										break;
									case 10:
										loc2 = R.array.location_10;
										break;
									case 11:
										loc2 = R.array.location_11;
										break;
									case 12:
										loc2 = R.array.location_12;
										break;
									case 13:
										loc2 = R.array.location_13;
										break;
									case 14:
										loc2 = R.array.location_14;
										break;
									case 15:
										loc2 = R.array.location_15;
										break;
									default:
										loc2 = R.array.location_00;
										break;
									}

									// The district list is built and shown directly rather than
									// through showDialog, so it is rebuilt for each region instead
									// of being cached by id.
									new AlertDialog.Builder(
											PrefActivityAccountSurvey.this)
											.setTitle(R.string.alert_live)
											.setItems(loc2,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															// District is stored 1-based in slot 6, completing
															// the answer set.
															arListStringBuffer
																	.add(6,
																			""
																					+ (which + 1));

															// Only a completed chain replaces the answers that
															// sendSurvey uploads; cancelling earlier leaves the
															// previous set in place.
															arListString
																	.clear();
															arListString
																	.addAll(arListStringBuffer);

															// Showing tv3 lets the user redo the questions
															// before saving.
															tv3.setVisibility(View.VISIBLE);

															bt.setText(R.string.to_save);

														}
													})
											.setOnCancelListener(
													new DialogInterface.OnCancelListener() {
														public void onCancel(
																DialogInterface dialog) {
															Toast.makeText(
																	PrefActivityAccountSurvey.this,
																	R.string.canceled,
																	Toast.LENGTH_SHORT)
																	.show();
														}
													}).show();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Toast.makeText(PrefActivityAccountSurvey.this,
									R.string.canceled, Toast.LENGTH_SHORT).show();
						}
					}).create();

		case 7:

			// Picks the district array by resource-id arithmetic: the stored region number minus
			// one is added to location_00's id, so region "3" gives location_00 + 2.
			return new AlertDialog.Builder(PrefActivityAccountSurvey.this)
					.setTitle(R.string.alert_live)

					.setItems(
							Integer.parseInt(arListStringBuffer.get(5))
									+ R.array.location_00 - 1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									arListStringBuffer.add(6, "" + (which + 1));

									arListString.clear();
									arListString.addAll(arListStringBuffer);

									tv3.setVisibility(View.VISIBLE);

									bt.setText(R.string.to_save);

								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Toast.makeText(PrefActivityAccountSurvey.this,
									R.string.canceled, Toast.LENGTH_SHORT).show();
						}
					}).create();

		case Integer.MAX_VALUE:

			// The message fills lastSurveyTime into the last_survey format string, and both
			// confirm and cancel close the activity.
			return new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.alarm)
			.setMessage(String.format(getString(R.string.last_survey), lastSurveyTime))
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// 종료
					finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// 종료
					finish();
				}
			}).create();

		}

		// Ids outside the cases above produce no dialog.
		return null;
	}

	/**
	 * Shared between the region list's listener and the district dialog it builds right after; it
	 * starts at 0 and is overwritten on every region choice.
	 */
	int loc2 = 0;
}
