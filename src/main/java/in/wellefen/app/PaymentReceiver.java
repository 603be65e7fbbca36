/*
 * Decides which SMS senders count as bank or card issuers and captures incoming SMS into the
 * ledger on a background thread. Sender ids are normalised by stripping a two-letter prefix and a
 * one-letter suffix, and ids ending in -P or -G are refused by the issuer, acceptance and capture
 * checks. Headers that are not listed pass only when stored in the approved_sms_headers
 * preference. onReceive joins multipart bodies, calls goAsync and runs capture under
 * CaptureControl.LOCK, finishing the pending result on every path.
 */
package in.wellefen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class PaymentReceiver extends BroadcastReceiver {
	private static final Set<String> ISSUER_HEADERS = new HashSet<>(Arrays.asList(
			"SBIUPI", "SBIPSG", "SBIBNK", "SBIINB", "SBIYNO", "SBICRD", "SBICAR",
			"CANBKS", "CANBNK", "CANARA", "CANCRD", "PNBSMS", "PNBBNK", "PNBUPI",
			"HDFCBK", "HDFCBN", "HDFCCC", "ICICIB", "ICICBK", "ICICCC", "AXISBK",
			"AXISCC", "KOTAKB", "IDFCFB", "YESBNK", "INDUSB", "BOBSMS", "BOBUPI",
			"BOIIND", "UNIONB", "UCOBNK", "INDBNK", "IOBCHN", "RBLBNK", "RBLCRD",
			"FEDBNK", "AMEXIN", "HSBCIN", "SCBANK", "DBSBNK", "EQUTAS"));

	/**
	 * Example: "ax-hdfcbk-s" becomes "AX-HDFCBK-S", loses "AX-" and then "-S", giving "HDFCBK";
	 * null gives an empty string.
	 */
	public static String header(String sender) {
		if (sender == null) return "";
		String value = sender.toUpperCase(Locale.ROOT).replaceFirst("^[A-Z]{2}-", "");
		return value.replaceFirst("-[A-Z]$", "");
	}

	public static boolean isIssuerSender(String sender) {
		if (!isServiceSender(sender)) return false;
		String value = sender.toUpperCase(Locale.ROOT);
		if (value.endsWith("-P") || value.endsWith("-G")) return false;
		String header = value.replaceFirst("^[A-Z]{2}-", "").replaceFirst("-[A-Z]$", "");
		return ISSUER_HEADERS.contains(header);
	}

	public static boolean isServiceSender(String sender) {
		// Allows an optional two-letter prefix and one-letter suffix around 3 to 20 letters or
		// digits, and needs at least one letter, so an all-digit sender such as 9876543210 fails.
		return sender != null && sender.matches("(?i)(?:[A-Z]{2}-)?[A-Z0-9]{3,20}(?:-[A-Z])?") && sender.matches(".*[A-Za-z].*");
	}

	public static boolean accepted(Context context, String sender) {
		if (isIssuerSender(sender)) return true;
		if (!isServiceSender(sender) || sender.toUpperCase(Locale.ROOT).matches(".*-[PG]$")) return false;
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
				.getStringSet("approved_sms_headers", Collections.emptySet()).contains(header(sender));
	}

	public static boolean canCapture(String sender, String body, AlertParser.Payment parsed) {
		return isServiceSender(sender) && !sender.toUpperCase(Locale.ROOT).matches(".*-[PG]$")
				&& AlertParser.isFinancial(parsed, body);
	}

	@Override
	public void onReceive(Context context, Intent receivedIntent) {
		if (receivedIntent == null || !CaptureControl.enabled(context)
				|| !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(receivedIntent.getAction()))
			return;
		SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(receivedIntent);
		if (parts == null || parts.length == 0 || parts[0] == null) return;
		StringBuilder body = new StringBuilder();
		for (SmsMessage part : parts) {
			if (part != null && part.getMessageBody() != null) body.append(part.getMessageBody());
		}
		// goAsync lets work continue after onReceive returns; the finally below finishes it
		// whether capture succeeds, returns early or throws.
		PendingResult pending = goAsync();
		Context appContext = context.getApplicationContext();
		long time = parts[0].getTimestampMillis();
		String sender = parts[0].getOriginatingAddress();
		new Thread(() -> {
			synchronized (CaptureControl.LOCK) {
				try (Ledger ledger = new Ledger(appContext)) {
					// Checked again inside the lock because capture may have been switched off
					// while the thread waited.
					if (!CaptureControl.enabled(appContext)) return;
					SmsSync.noteUnknownSender(appContext, sender, body.toString());
					if (ledger.captureSms(body.toString(), time, sender)) {
						if (ledger.capturedNew) TransactionAlerts.record(appContext, ledger, ledger.capturedId);
						appContext.sendBroadcast(new Intent("in.wellefen.app.LEDGER_CHANGED")
								.setPackage(appContext.getPackageName()));
					} else if (AlertParser.isPotentialFinancial(body.toString()))
						SmsSyncJob.scheduleNow(appContext);
					CloudBackupJob.changed(appContext);
					Insights.refresh(appContext);
				} catch (RuntimeException ignored) {
					appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
							.putString("scan_result", "Live capture failed. Open WelleFen to retry the SMS inbox scan.")
							.apply();
					SmsSyncJob.scheduleNow(appContext);
				} finally {
					pending.finish();
				}
			}
		}, "payment-capture").start();
	}
}
