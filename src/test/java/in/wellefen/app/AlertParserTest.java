package in.wellefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AlertParserTest {
    @Test public void spendAmountSkipsTheBalance() {
        assertEquals(Long.valueOf(45050), AlertParser.firstSpendAmount(
                "Avl bal Rs 12,000.00. Rs 450.50 debited from A/c XX1234 to VPA plumber@upi"));
        assertNull(AlertParser.firstSpendAmount("Your OTP is 123456"));
    }
}
