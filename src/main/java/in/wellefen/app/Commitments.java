/*
 * Finds recurring monthly payments among expense rows, stores the ones the user confirms as
 * commitments, and keeps generated bills in step with them. families() folds expense rows into one
 * Candidate per payment family with a net amount, and detect() groups those candidates by
 * normalized payee, rail and owner, keeping a group when its three newest fall in consecutive
 * months. confirm() and configureBill() write commitments and bill links, refresh() creates
 * monthly bills and links them to matching families through matches(), and stop() ends a
 * commitment. Each database method works inside one transaction, so an exception before
 * setTransactionSuccessful leaves no partial writes.
 */
package in.wellefen.app;

import android.content.ContentValues;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Commitments {
    public Commitments(){}
    /**
     * One payment family: the first expense row seen for it, the summed net paise, and that first
     * row's local date; consistent turns false once a later row differs in normalized payee, rail
     * or owner.
     */
    static final class Candidate{
        PaymentRow row;
        long paise;
        LocalDate last;
        boolean consistent=true;

        public Candidate(PaymentRow row,long paise,LocalDate last){
            this.row=row;
            this.paise=paise;
            this.last=last;
        }
    }
    /**
     * Compares b to a so that later dates sort first.
     */
    static int compareCandidates(Candidate a,Candidate b){
        return b.last.compareTo(a.last);
    }
    public static List<Candidate>detect(List<PaymentRow>rows,LocalDate today){
        Map<String,List<Candidate>>groups=new TreeMap<>();
        for(Candidate c:families(rows).values()){
            // Drops inconsistent or non-positive families, and families dated after today or more
            // than five months before it.
            if(!c.consistent||c.paise<=0||c.last.isAfter(today)||c.last.isBefore(today.minusMonths(5)))continue;
            // Generic labels are compared with the raw payee, so only exact spellings are
            // excluded.
            if(c.row.payee.isEmpty()||List.of("Cash","UPI","UPI Lite","Credit card","Debit card","Payment","Payee unavailable").contains(c.row.payee))continue;
            // Because the TreeMap orders groups by this key, the output order is stable for the
            // same input.
            groups.computeIfAbsent(Ledger.normalize(c.row.payee)+"|"+c.row.rail+"|"+c.row.owner(),k->new ArrayList<>()).add(c);
        }
        var out=new ArrayList<Candidate>();
        for(var list:groups.values()){
            // newest payment first
            list.sort(Commitments::compareCandidates);
            // A group needs at least three families, and its newest one must be no more than 62
            // days old.
            if(list.size()<3||list.get(0).last.isBefore(today.minusDays(62)))continue;
            // the three latest payments must fall in consecutive months on a similar day with a similar amount
            var last=list.subList(0,3);boolean valid=true;
            for(int i=1;i<3;i++){var old=last.get(i-1);var current=last.get(i);
                // Example: a newer payment of 10000 paise on the 5th and an older one of 10080
                // paise on the 2nd of the previous month differ by one month, 3 days and 80 paise,
                // within max(100, 10000/20)=500, so the pair passes.
                valid&=ChronoUnit.MONTHS.between(YearMonth.from(current.last),YearMonth.from(old.last))==1
                    &&Math.abs(old.last.getDayOfMonth()-current.last.getDayOfMonth())<=5
                    &&Math.abs(old.paise-current.paise)<=Math.max(100,old.paise/20);}
            // Only the newest family of each valid group is returned.
            if(valid)out.add(list.get(0));
        }
        return out;
    }
    /**
     * Net amounts come from Finance.net by row id, and a missing id adds 0; Math.addExact throws
     * ArithmeticException on long overflow. Map order follows the first appearance of each family
     * in rows.
     */
    public static Map<Long,Candidate>families(List<PaymentRow>rows){
        var net=Finance.net(rows);var out=new LinkedHashMap<Long,Candidate>();
        for(var row:rows)if(row.expense()){
            var c=out.computeIfAbsent(row.family(),k->new Candidate(row,0,Instant.ofEpochMilli(row.time).atZone(ZoneId.systemDefault()).toLocalDate()));
            if(!Ledger.normalize(c.row.payee).equals(Ledger.normalize(row.payee))||!c.row.rail.equals(row.rail)||
                !c.row.owner().equals(row.owner()))c.consistent=false;
            c.paise=Math.addExact(c.paise,net.getOrDefault(row.id,0L));
        }
        return out;
    }
    /**
     * payee must already be normalized, because only the candidate's payee is normalized here. An
     * empty rail or member matches any value, the amount must be equal, and the due date must fall
     * within 7 days of c.last on either side.
     */
    private static boolean matches(Candidate c,long due,long paise,String payee,String rail,String member){
        if(c==null||!c.consistent||c.paise!=paise||!Ledger.normalize(c.row.payee).equals(payee)||
            !rail.isEmpty()&&!c.row.rail.equals(rail)||!member.isEmpty()&&!c.row.owner().equals(member))return false;
        var date=Instant.ofEpochMilli(due).atZone(ZoneId.systemDefault()).toLocalDate();
        return Math.abs(ChronoUnit.DAYS.between(date,c.last))<=7;
    }
    /**
     * The upsert replaces any earlier link for the bill and clears member and payment_id, so
     * refresh matches the bill again; a missing or paid bill throws before anything commits.
     */
    public static void configureBill(Ledger ledger,long id,String payee,String rail){
        var db=ledger.getWritableDatabase();db.beginTransaction();
        try{
            try(var cursor=db.rawQuery("SELECT paid FROM bills WHERE id=?",new String[]{id+""})){
                if(!cursor.moveToFirst())throw new IllegalArgumentException("Bill is no longer available");
                if(cursor.getInt(0)==1)throw new IllegalArgumentException("This bill is already paid. Reopen Bills to review it.");
            }
            db.execSQL("INSERT INTO bill_links(bill_id,payee,rail,member,payment_id) VALUES(?,?,?,'',0) ON CONFLICT(bill_id) DO UPDATE SET payee=excluded.payee,rail=excluded.rail,member='',payment_id=0",
                new Object[]{id,Ledger.normalize(payee),rail});
            db.setTransactionSuccessful();
        }finally{db.endTransaction();}
    }
    /**
     * Arguments are checked before the transaction opens, and an active commitment with the same
     * normalized payee, rail and owner is rejected. start_period is the month after the
     * candidate's date, so bills begin in the following month.
     */
    public static void confirm(Ledger ledger,Candidate c,long paise,int day){
        if(paise<=0||day<1||day>31||c.row.payee.isEmpty())throw new IllegalArgumentException("Check commitment amount and due day");
        var db=ledger.getWritableDatabase();db.beginTransaction();
        try{
            try(var duplicate=db.rawQuery("SELECT id FROM commitments WHERE active=1 AND payee=? AND rail=? AND member=?",
                new String[]{Ledger.normalize(c.row.payee),c.row.rail,c.row.owner()})){
                if(duplicate.moveToFirst())throw new IllegalArgumentException("This commitment is already confirmed");
            }
            db.execSQL("INSERT INTO commitments(payee,paise,day,rail,member,start_period) VALUES(?,?,?,?,?,?)",
                new Object[]{Ledger.normalize(c.row.payee),paise,day,c.row.rail,c.row.owner(),YearMonth.from(c.last).plusMonths(1).toString()});
            db.setTransactionSuccessful();
        }finally{db.endTransaction();}
    }
    /**
     * Only unpaid bills due after the start of today are removed, while past and paid bills stay.
     * Ids are collected first and deleted after the cursor closes, link rows before their bills.
     */
    public static void stop(Ledger ledger,long id,LocalDate today){
        var db=ledger.getWritableDatabase();db.beginTransaction();
        try{
            db.execSQL("UPDATE commitments SET active=0 WHERE id=?",new Object[]{id});
            var ids=new ArrayList<Long>();
            try(var c=db.rawQuery("SELECT b.id FROM bills b JOIN bill_links l ON l.bill_id=b.id WHERE l.commitment_id=? AND b.paid=0 AND b.due>?",
                new String[]{id+"",InboxActivity.dayStart(today)+""})){while(c.moveToNext())ids.add(c.getLong(0));}
            for(long bill:ids){db.delete("bill_links","bill_id=?",new String[]{bill+""});db.delete("bills","id=?",new String[]{bill+""});}
            db.setTransactionSuccessful();
        }finally{db.endTransaction();}
    }
    public static void refresh(Ledger ledger,LocalDate today){
        var db=ledger.getWritableDatabase();db.beginTransaction();
        try{
            // create any missing bill for each active commitment, up to next month
            try(var commitments=db.rawQuery("SELECT id,payee,paise,day,rail,member,start_period FROM commitments WHERE active=1",null)){
                while(commitments.moveToNext()){
                    // Generation runs through the month after today, and the start is clamped to
                    // ten years before that month to bound the loop.
                    var month=YearMonth.parse(commitments.getString(6));var end=YearMonth.from(today).plusMonths(1);
                    if(month.isBefore(end.minusYears(10)))month=end.minusYears(10);
                    while(!month.isAfter(end)){
                        try(var existing=db.rawQuery("SELECT bill_id FROM bill_links WHERE commitment_id=? AND period=?",
                            new String[]{commitments.getString(0),month.toString()})){
                            if(!existing.moveToFirst()){
                                // The due day is clamped to the month's length: day 31 becomes the
                                // 30th in a 30-day month, or the 28th in a non-leap February.
                                var value=new ContentValues();value.put("title",commitments.getString(1));value.put("due",InboxActivity.dayStart(month.atDay(Math.min(commitments.getInt(3),month.lengthOfMonth()))));value.put("paise",commitments.getLong(2));
                                var bill=db.insertOrThrow("bills", null, value);
                                db.execSQL("INSERT INTO bill_links(bill_id,payee,rail,member,commitment_id,period) VALUES(?,?,?,?,?,?)",
                                    new Object[]{bill,commitments.getString(1),commitments.getString(4),commitments.getString(5),commitments.getLong(0),month.toString()});
                            }
                        }
                        month=month.plusMonths(1);
                    }
                }
            }
            // used starts with every payment already linked, so one payment cannot settle two
            // bills.
            var byFamily=families(FeatureStore.rows(ledger));var used=new HashSet<Long>();
            try(var links=db.rawQuery("SELECT payment_id FROM bill_links WHERE payment_id<>0",null)){while(links.moveToNext())used.add(links.getLong(0));}
            // unlink payments that no longer match; mark a bill paid only when exactly one payment fits and that payment fits exactly one open bill
            try(var bills=db.rawQuery("SELECT b.id,b.due,b.paise,b.paid,l.payee,l.rail,l.member,l.payment_id FROM bills b JOIN bill_links l ON l.bill_id=b.id ORDER BY b.due,b.id",null)){
                while(bills.moveToNext()){long paymentId=bills.getLong(7),due=bills.getLong(1),paise=bills.getLong(2);String payee=bills.getString(4),rail=bills.getString(5),member=bills.getString(6);
                    // If a linked payment no longer matches, the bill reopens, loses its link and
                    // frees the payment, then falls through to look for a new match; unlinked
                    // bills already marked paid are skipped.
                    if(paymentId!=0){if(matches(byFamily.get(paymentId),due,paise,payee,rail,member))continue;db.execSQL("UPDATE bills SET paid=0,notified=0 WHERE id=?",new Object[]{bills.getLong(0)});db.execSQL("UPDATE bill_links SET payment_id=0 WHERE bill_id=?",new Object[]{bills.getLong(0)});used.remove(paymentId);}
                    else if(bills.getInt(3)==1)continue;
                    var candidates=new ArrayList<Long>();
                    for(var entry:byFamily.entrySet())if(!used.contains(entry.getKey())&&matches(entry.getValue(),due,paise,payee,rail,member))candidates.add(entry.getKey());
                    if(candidates.size()!=1)continue;var match=candidates.get(0);int markers=0;
                    // The current bill now has payment_id 0 and always matches the chosen family,
                    // so markers is at least 1; it is exactly 1 only when no other open or
                    // unlinked bill also fits that payment.
                    try(var peers=db.rawQuery("SELECT b.due,b.paise,l.payee,l.rail,l.member FROM bills b JOIN bill_links l ON l.bill_id=b.id WHERE b.paid=0 OR l.payment_id=0",null))
                    {while(peers.moveToNext())if(matches(byFamily.get(match),peers.getLong(0),peers.getLong(1),peers.getString(2),peers.getString(3),peers.getString(4)))markers++;}
                    // Marking the payment used stops later bills in due order from claiming it.
                    if(markers==1){db.execSQL("UPDATE bills SET paid=1 WHERE id=?",new Object[]{bills.getLong(0)});db.execSQL("UPDATE bill_links SET payment_id=? WHERE bill_id=?",new Object[]{match,bills.getLong(0)});used.add(match);}
                }
            }
            db.setTransactionSuccessful();
        }finally{db.endTransaction();}
    }
}
