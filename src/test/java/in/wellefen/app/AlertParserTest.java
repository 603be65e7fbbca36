/*
 * Checks how AlertParser turns alert texts into amounts, payment fields, dates or null, and how
 * PaymentReceiver uses a sender's header, suffix and approval to decide which alerts may be
 * captured. Amounts are compared in paise. The parser checks are pure string checks. The sender
 * test writes approved_sms_headers into the settings preferences part-way through, so its
 * assertions depend on their order.
 */
package in.wellefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.time.LocalDate;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.HostSetup;

/** Rules of SMS alert parsing and of the sender checks that decide which alerts are captured. */
@RunWith(RobolectricTestRunner.class)
public class AlertParserTest {
    /**
     * Runs before each test so every case starts from the environment HostSetup prepares.
     */
    @Before public void host() { HostSetup.install(); }

    @Test public void spendAmountSkipsTheBalance() {
        // The balance figure comes first in the text, but the debited amount is returned, in
        // paise: Rs 450.50 gives 45050.
        assertEquals(Long.valueOf(45050), AlertParser.firstSpendAmount(
                "Avl bal Rs 12,000.00. Rs 450.50 debited from A/c XX1234 to VPA plumber@upi"));
        // A text with no spend amount gives null, not zero.
        assertNull(AlertParser.firstSpendAmount("Your OTP is 123456"));
    }

    @Test public void alertsGiveKindPayeeReferenceAndSource() {
        // The full account number 0012341234 comes back masked as XX1234, keeping its last four
        // digits.
        AlertParser.Payment p = AlertParser.parse("Avl bal Rs 12,000.00. Rs 450.50 debited from A/c 0012341234 to VPA plumber@upi on 05-03-24. UPI Ref 412345678903");
        // All the fields are joined into one string, so a single mismatch shows the whole parsed
        // line.
        assertEquals("Expense 45050 plumber@upi 412345678903 UPI Bank account XX1234",
                p.kind + " " + p.paise + " " + p.payee + " " + p.reference + " " + p.rail + " " + p.funding + " " + p.account);
        p = AlertParser.parse("Rs 2,500.00 credited to A/c XX4321 from rahul@okaxis on 05-03-24");
        // A credit yields kind Income, the sending VPA as payee and Income as the suggested
        // category.
        assertEquals("Income rahul@okaxis Income", p.kind + " " + p.payee + " " + p.suggestion);
        p = AlertParser.parse("Rs 300 spent on HDFC Bank Credit Card XX5678 at SWIGGY on 04-03-2024. Avl Limit: Rs 50,000");
        // The trailing Avl Limit figure is not taken as the amount; Rs 300 gives 30000 paise.
        assertEquals("30000 SWIGGY Credit card Dining Dinner", p.paise + " " + p.payee + " " + p.funding + " " + p.suggestion + " " + p.purpose);
        // Account alerts without a rupee sign, and the UPI path form.
        p = AlertParser.parse("Dear UPI user A/C X1234 debited by 500.0 on date 12Mar24 trf to RAMESH KUMAR Refno 412345678901. If not u? call 1800111109");
        // With no rupee sign, "debited by 500.0" still gives 50000 paise, and the payee is read
        // after "trf to".
        assertEquals("50000 RAMESH KUMAR", p.paise + " " + p.payee);
        // The amount in non-Latin digits still gives 50000 paise; in the UPI/DR path the reference
        // is the segment after DR and the payee is the one after that.
        p = AlertParser.parse("Rs ५०० debited from A/c XX1234 via UPI/DR/412345678906/CHAI POINT/");
        assertEquals("50000 CHAI POINT 412345678906", p.paise + " " + p.payee + " " + p.reference);
        assertEquals("Card repayment", AlertParser.parse("Payment of Rs 5,000 received towards your Credit Card XX5678").kind);
        assertEquals("Refund", AlertParser.parse("Rs 99 refunded to your A/c XX1234 by AMAZON").kind);
        // A transfer debited from the user's account and credited to someone else is spent money.
        assertEquals("Expense", AlertParser.parse("Rs 500 debited from your A/c XX1234 and credited to RAMESH KUMAR. UPI Ref 412345678901").kind);
    }

    @Test public void futurePromoRequestAndFailedAlertsAreSkipped() {
        // Each text is passed as the assertion message, so a failure names the alert that was
        // wrongly parsed.
        for (String skipped : new String[]{"Rs 1,200 will be debited from your A/c XX1234 on 10-Mar-24",
                "Use code SAVE50 to get Rs 50 off. Shop now!", "Payment request of Rs 300 from ramesh@ybl. Approve this request",
                "Your OTP is 123456 for Rs 500 debited", "Rs 500 debited from A/c XX1234 is pending",
                "Transaction of Rs 500 at AMAZON has failed", "Your EMI of Rs 3,000 is due on 05-04-24"})
            assertNull(skipped, AlertParser.parse(skipped));
        assertTrue(AlertParser.rejectedRequest("Payment request of Rs 300 from ramesh@ybl"));
        // A done debit stays even when a future credit is mentioned.
        AlertParser.Payment p = AlertParser.parse("Rs 500 debited from A/c XX1234 at DMART. Cashback of Rs 50 will be credited");
        // A completed debit survives a mention of a future cashback credit.
        assertEquals("50000 Expense", p.paise + " " + p.kind);
        // A promotion stays non-financial even when it names an account, so noteUnknownSender in
        // SmsSync does not list its sender.
        assertFalse(AlertParser.isPotentialFinancial("Use code SAVE50 to get Rs 50 off on A/c XX1234"));
    }

    @Test public void alertDateReadsOnlyTransactionDateLabels() {
        assertEquals(LocalDate.of(2024, 3, 5), AlertParser.alertDate("Rs 5 debited on 2024-03-05"));
        assertEquals(LocalDate.of(2024, 3, 7), AlertParser.alertDate("Rs 5 refunded dt 7/3/24"));
        assertEquals(LocalDate.of(2024, 3, 12), AlertParser.alertDate("debited by 500.0 on date 12Mar24"));
        assertEquals(LocalDate.of(2024, 3, 1), AlertParser.alertDate("Rs 5 debited on 01 Mar 2024"));
        // "as of" labels a balance date, not a transaction date, so no date is read.
        assertNull(AlertParser.alertDate("Avl bal Rs 5 as of 05-03-24"));
        // Month 13 gives null rather than an exception or a roll-over into the next year.
        assertNull(AlertParser.alertDate("Rs 5 debited on 2024-13-01"));
    }

    @Test public void sendersAreCheckedByHeaderSuffixAndApproval() {
        Context context = RuntimeEnvironment.getApplication();
        // The lower-case header keeps only its middle part, upper-cased.
        assertEquals("HDFCBK", PaymentReceiver.header("ab-hdfcbk-s"));
        assertTrue(PaymentReceiver.accepted(context, "VM-HDFCBK-S"));
        // The same header with a -P suffix is refused.
        assertFalse(PaymentReceiver.accepted(context, "VM-HDFCBK-P"));
        assertFalse(PaymentReceiver.isServiceSender("+919876543210"));
        // A header on neither list is refused until it is approved.
        assertFalse(PaymentReceiver.accepted(context, "JD-MYBANK-S"));
        // This approval stays in place for the rest of the test, so the next two assertions run
        // against it.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putStringSet("approved_sms_headers", Set.of("MYBANK")).commit();
        assertTrue(PaymentReceiver.accepted(context, "JD-MYBANK-S"));
        // Approval does not lift the refusal of the -G suffix.
        assertFalse(PaymentReceiver.accepted(context, "JD-MYBANK-G"));
        String body = "Rs 500 debited from A/c XX1234 to VPA chai@upi";
        // A sender on no list and without a suffix can still be captured when its body parses into
        // a full debit alert.
        assertTrue(PaymentReceiver.canCapture("AX-OTHERB", body, AlertParser.parse(body)));
        assertFalse(PaymentReceiver.canCapture("AX-OTHERB", "Rs 500 paid", AlertParser.parse("Rs 500 paid")));
    }
}
