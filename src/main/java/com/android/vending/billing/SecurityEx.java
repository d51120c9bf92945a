/*
 * Sends a purchase's signed data and signature to a remote verification endpoint as a form POST
 * and reports whether it answered "OK". verifyPurchase stores its inputs in static fields and
 * starts a worker thread that performs the request, sets the static result flag and notifies a
 * lock. The calling thread blocks on that lock for up to ten seconds, then reads the flag.
 * Concurrent calls share and overwrite the same static fields.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class SecurityEx extends Security {
	static final String URL_SVR = "http://203.0.113.1:8199/VerifyServer/Google201406.aspx";
	
	static Object g_Obj = null;
	static String strpurchaseData = null;
	static String strdataSignature = null;
	static boolean bChargeResult = false;
		
	public static boolean verifyPurchase(final String purchaseData, final String dataSignature, final String gameId, final String gameType) {		
		// The flag is reset first, so a timeout, an exception or a non-"OK" reply all make the
		// method return false.
		bChargeResult = false;
		strpurchaseData = purchaseData;
		strdataSignature = dataSignature;
		g_Obj = new Object();
		// 스레드가 대기 시간 초과 후에도 같은 객체로 notify 하도록 보관
		final Object lock = g_Obj;
		
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("signedData", strpurchaseData));
					nameValuePairs.add(new BasicNameValuePair("signature", strdataSignature));
					
					// The gameid and free fields are added only when the caller passes non-null
					// values.
					if (gameId != null)
						nameValuePairs.add(new BasicNameValuePair("gameid", gameId));
					
					if (gameType != null)
						nameValuePairs.add(new BasicNameValuePair("free", gameType));
					
					HttpClient httpClient = new DefaultHttpClient();
					
					// 서버와의 접속이 중간에 끊길경우를 대비해 timeout을 5초로 설정

					HttpParams params = httpClient.getParams();
					// Connect and socket-read timeouts of 5000 ms each, so a stalled server
					// normally fails within the caller's 10-second wait.
					HttpConnectionParams.setConnectionTimeout(params, 5000);
					HttpConnectionParams.setSoTimeout(params, 5000);
					
					// When the system property iab.verifyServer is set, it replaces the built-in
					// endpoint.
					HttpPost httpPost = new HttpPost(System.getProperty("iab.verifyServer", URL_SVR));
					// The form fields are URL-encoded using the EUC-KR charset.
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "EUC-KR"));
					
					HttpResponse hresponse = httpClient.execute(httpPost);
					HttpEntity entity = hresponse.getEntity();
					String strResponse = EntityUtils.toString(entity);
					httpClient.getConnectionManager().shutdown();
					
					// Only an exact body of "OK" counts as verified; any other text, including
					// "OK" with trailing whitespace, leaves the flag false.
					if (strResponse.equals("OK")) {
						bChargeResult = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// 응답 수신시 wait를 종료한다.
				synchronized (lock) {
					lock.notify();
				}
			}
		});
		thread.start();
		
		
		// 서버와 응답할때까지 기다린다.
		synchronized (g_Obj) {
			try {
				// This returns on the worker's notify or after 10000 ms, whichever comes first.
				// After a timeout the method returns whatever bChargeResult holds at that moment.
				g_Obj.wait(10 * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		g_Obj = null;
		
		return bChargeResult;
	}
}
