package com.valriza.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.valriza.LogTag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SmsUtil {
	public static final int SEND_SMS_TIME_OUT = 0;
	public static final int RECEIVE_SMS_ON_RECEIVED = 5;
	public static final int SEND_SMS_IN_BACKGROUND_ERROR = 4;
	public static final int PRE_SEND_SMS = 6;
	public static final int RESULT_OK = 1;
	public static final int RESULT_CANCELED = 2;
	public static final int RESULT_ERROR = 3;
	private Context ctx;
	private final AtomicInteger atomicCounter;
	private Handler handler;
	private HandlerThread thread;
	private boolean mSending;
	private ProgressDialog dialog;
	private SmsSender mSender;
	private static String ACTION_SMS_SEND;
	private static String ACTION_SMS_DELIVERY;
	private SmsReceiver sendReceiver; 
	private SmsReceiver deliveryReceiver;
	private int resultCode;
	private List<SmsDataBatch> dataBatchs = new ArrayList<SmsDataBatch>();
	
	public SmsUtil(Context ctx) {
		super();
		this.atomicCounter = new AtomicInteger();
		this.ctx = ctx;
		this.thread = new HandlerThread("send_msg_thread", Process.THREAD_PRIORITY_BACKGROUND);
		this.thread.start();
		this.handler = new WorkThreadHanlder(thread.getLooper());
	}

	private void sendSms(String destinationAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent) {
		SmsManager.getDefault().sendTextMessage(destinationAddress, null, text, sentIntent, deliveryIntent);
	}

	private void sendSms(String[] smsAddr, String[] smsBody,String databatch) throws Exception {
		if (smsAddr != null && smsBody != null) {
			if (!TextUtils.isEmpty(databatch)) {
				SmsDataBatch dataBatch = new SmsDataBatch();
				dataBatch.setDataBatch(databatch);
				dataBatch.setSmsSize(smsAddr.length);
				dataBatchs.add(dataBatch);
				LogTag.debug("add sms data batch databatch:"+dataBatch.getDataBatch()+","+"sms size is:"+dataBatch.getSmsSize());
			} 
			Intent sendIntent = new Intent(ACTION_SMS_SEND);
			sendIntent.putExtra("databatch", databatch);
			PendingIntent sentIntent = PendingIntent.getBroadcast(
					ctx.getApplicationContext(), 0, sendIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			Intent deliverIntent = new Intent(ACTION_SMS_DELIVERY);
			deliverIntent.putExtra("databatch", databatch);
			PendingIntent deliveryIntent = PendingIntent.getBroadcast(
					ctx.getApplicationContext(), 0, deliverIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			for (int i = 0; i < smsAddr.length; i++) {
				if (!TextUtils.isEmpty(smsAddr[i]) && !TextUtils.isEmpty(smsBody[i])) {
					String addr = smsAddr[i];
					String body = smsBody[i];
					LogTag.debug("Send sms to " + addr + ", msg: " + body);
					mSending = true;
					atomicCounter.incrementAndGet();
					handler.sendMessageDelayed(handler.obtainMessage(SEND_SMS_TIME_OUT), 60000);
					sendSms(addr, body, sentIntent, deliveryIntent);
				}
			}

		}
	}


	public void executeSendSms(String[] smsAddr, String[] smsBody) {
		executeSendSms(smsAddr, smsBody, null, null);
	}

	public void executeSendSms(String[] smsAddr, String[] smsBody, SmsSenderListener listener) {
		executeSendSms(smsAddr, smsBody, null, listener);
	}
	public void executeSendSms(String[] smsAddr, String[] smsBody,String databatch) {
		executeSendSms(smsAddr, smsBody, databatch,null);
	}
	public void executeSendSms(String[] smsAddr, String[] smsBody,String databatch, SmsSenderListener listener) {

		mSender = new SmsSender(smsAddr, smsBody,databatch, listener);
		mSender.execute();

	}
	
	public int getDataBatchSuccessCount(String databatch) {
		int successCount = -1;
		if (!TextUtils.isEmpty(databatch)) {
			LogTag.debug("getDataBatchSuccessCount: " + databatch);
			Iterator<SmsDataBatch> iterator = dataBatchs.iterator();
			while (iterator.hasNext()) {
				SmsDataBatch smsDataBatch = iterator.next();
				if (smsDataBatch.getDataBatch().equals(databatch)) {
					successCount = smsDataBatch.getSuccessCount();
					break;
				}
			}
		}
		return successCount;
	}
	public int getDataBatchCurrentIndex(String databatch) {
		int  currentIndex=-1;
		if (!TextUtils.isEmpty(databatch)) {
			LogTag.debug("getDataBatchCurrentIndex: " + databatch);
			Iterator<SmsDataBatch> iterator = dataBatchs.iterator();
			while (iterator.hasNext()) {
				SmsDataBatch smsDataBatch = iterator.next();
				if (smsDataBatch.getDataBatch().equals(databatch)) {
					currentIndex =smsDataBatch.getCurrentSize();
					break;
				}
			}
		}
		return currentIndex;
	}

	public void setDataBatchNotify(String databatch) {
		if (!TextUtils.isEmpty(databatch)) {
			LogTag.debug("getDataBatchHaveNotify: " + databatch);
			Iterator<SmsDataBatch> iterator = dataBatchs.iterator();
			while (iterator.hasNext()) {
				SmsDataBatch smsDataBatch = iterator.next();
				if (smsDataBatch.getDataBatch().equals(databatch)) {
					smsDataBatch.setHasNotify(true);
				}
			}

		}
	}

	public boolean getDataBatchHaveNotify(String databatch) {
		boolean hasNotify = false;
		if (!TextUtils.isEmpty(databatch)) {
			LogTag.debug("getDataBatchHaveNotify: " + databatch);
			Iterator<SmsDataBatch> iterator = dataBatchs.iterator();
			while (iterator.hasNext()) {
				SmsDataBatch smsDataBatch = iterator.next();
				if (smsDataBatch.getDataBatch().equals(databatch)) {
					hasNotify=smsDataBatch.isHasNotify();
					break;
				}
			}

		}
		return hasNotify;
	}
	public List<SmsDataBatch> getDataBatchs() {
		return dataBatchs;
	}

	public void setDataBatchs(List<SmsDataBatch> dataBatchs) {
		this.dataBatchs = dataBatchs;
	}
	public void showProgressDialog() {
		if (dialog == null) {
			dialog = new ProgressDialog(ctx);
			dialog.setMessage("执行支付，请等待...");
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	public void hideProgressDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	public class SmsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			String dataBatchId=intent.getStringExtra("databatch");
			SmsDataBatch smsDataBatch=null;
			if (!TextUtils.isEmpty(dataBatchId)) {
				 LogTag.debug("dataBatchId: "+dataBatchId);
				 Iterator<SmsDataBatch> iterator=dataBatchs.iterator();
				 while (iterator.hasNext()) {
					 smsDataBatch=iterator.next();
					if (smsDataBatch.getDataBatch().equals(dataBatchId)) {
						LogTag.debug("dataBatchId: " + dataBatchId+"size:"+smsDataBatch.getSmsSize()
								+",currentSize:"+smsDataBatch.getCurrentSize());
						// Drop the batch once its last message is reported
						if (smsDataBatch.getCurrentSize()==smsDataBatch.getSmsSize()-1) {
							iterator.remove();
							LogTag.debug("dataBatchId: " + dataBatchId+"removed from databatch list");
						}
						break;
					}
				}
			} 
			resultCode = getResultCode();
			LogTag.debug("SMS Receive: " + action + ", resultCode: "
					+ resultCode);
			if (action.equals(ACTION_SMS_SEND) && !mSending) {
				// Ignore
				return;
			}
			if (action.equals(ACTION_SMS_SEND)) {
				if (atomicCounter.decrementAndGet()==0) {
					mSending = false;
				}
			}

			 if (action.equals(ACTION_SMS_SEND)) {
				 if (smsDataBatch!=null) {
					if (Activity.RESULT_OK==resultCode) {
						smsDataBatch.increaseSuccessCount();
					}
					 smsDataBatch.increaseCurrentSize();
				 }
			 }
			 
			if (action.equals(ACTION_SMS_SEND)) {
				handler.removeMessages(SEND_SMS_TIME_OUT);
				switch (resultCode) {
				case Activity.RESULT_OK:
					if (mSender != null && mSender.getSmsSenderListener() != null)
					mSender.getSmsSenderListener().onAction(RESULT_OK, resultCode);
					break;
				case Activity.RESULT_CANCELED:
					if (mSender != null && mSender.getSmsSenderListener() != null)
					mSender.getSmsSenderListener().onAction(RESULT_CANCELED, resultCode);
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					if (mSender != null && mSender.getSmsSenderListener() != null)
					mSender.getSmsSenderListener().onAction(RESULT_ERROR, resultCode);
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					if (mSender != null && mSender.getSmsSenderListener() != null)
					mSender.getSmsSenderListener().onAction(RESULT_ERROR, resultCode);
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					if (mSender != null && mSender.getSmsSenderListener() != null)
					mSender.getSmsSenderListener().onAction(RESULT_ERROR, resultCode);
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					if (mSender != null && mSender.getSmsSenderListener() != null)
					mSender.getSmsSenderListener().onAction(RESULT_ERROR, resultCode);
					break;
				default:
					LogTag.warn("Send SMS failed, unkown resultCode!");
					break;
				}
				if (mSender != null && mSender.getSmsSenderListener() != null) {
					mSender.getSmsSenderListener().onAction(RECEIVE_SMS_ON_RECEIVED, resultCode);	
				}
			} 

		}
	}
	
	private class SmsSender extends AsyncTask<Void, Void, Void> {
		private SmsSenderListener mSmsSenderListener;
		private final String[] smsAddr;
		private final String[] smsBody;
		private String databatch;
		public SmsSender(String[] smsAddr, String[] smsBody,String databatch,
				SmsSenderListener listener) {
			this.smsAddr = smsAddr;
			this.smsBody = smsBody;
			this.databatch=databatch;
			this.mSmsSenderListener = listener;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				sendSms(smsAddr, smsBody,databatch);
			} catch (Exception e) {
				handler.removeMessages(SEND_SMS_TIME_OUT);
				if (mSmsSenderListener != null)
				mSmsSenderListener.onAction(SEND_SMS_IN_BACKGROUND_ERROR, -1);
			}
			return null;
		}

		public SmsSenderListener getSmsSenderListener() {
			return mSmsSenderListener;
		}
		@Override
		protected void onPreExecute() {
			if (mSmsSenderListener != null)
			mSmsSenderListener.onAction(PRE_SEND_SMS, -1);
			super.onPreExecute();
		}
		
	}

	public interface SmsSenderListener {
		void onAction(int actionCode, int resultCode);
	}
	
	class WorkThreadHanlder extends Handler {
		
		
		public WorkThreadHanlder(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_SMS_TIME_OUT:
				mSending = false;
				if (mSender!=null) {
					if (mSender.getSmsSenderListener() != null) {
						mSender.getSmsSenderListener().onAction(SEND_SMS_TIME_OUT, -1);
					}
				}
			break;
			default:
				break;
			}
		}

	}
	public void registerSmsReceiver() {
		ACTION_SMS_SEND = ctx.getPackageName() + "/com.valriza.sdk.sms.send";
		ACTION_SMS_DELIVERY = ctx.getPackageName()
				+ "/com.valriza.sdk.sms.delivery";
		sendReceiver = new SmsReceiver();
		IntentFilter sendFilter = new IntentFilter(ACTION_SMS_SEND);
		ctx.registerReceiver(sendReceiver, sendFilter);
		deliveryReceiver = new SmsReceiver();
		IntentFilter deliveryFilter = new IntentFilter(ACTION_SMS_DELIVERY);
		ctx.registerReceiver(deliveryReceiver, deliveryFilter);
	}

	public void unregisterSmsReceiver() {
		if (sendReceiver != null) {
			try {
				ctx.unregisterReceiver(sendReceiver);
				sendReceiver = null;
			} catch (Exception e) {
				LogTag.verbose("unregisterSmsReceiver error: " + e);
			}
		}
		if (deliveryReceiver != null) {
			try {
				ctx.unregisterReceiver(deliveryReceiver);
				deliveryReceiver = null;
			} catch (Exception e) {
				LogTag.verbose("unregisterSmsReceiver error: " + e);
			}
		}
		if (mSender != null) {
		mSender.cancel(true);
		}
	}


}
