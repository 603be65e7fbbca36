package in.wellefen.app;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class StatementTemplates {

    /**
     * Returns null if no header row is found. Otherwise c[0] is the field-split mode and c[1..9]
     * are 1-based column positions (0 means absent): date, description, debit, credit, amount,
     * type, status, reference, payment mode.
     */
    public static int[] detect(String text){
        String[] lines=text.split("\\r?\\n");
        // Each of the 4 split modes is tried over the first 250 lines. The first row with a date,
        // a description and some amount column wins, so lower modes take precedence.
        for(int mode=0;mode<4;mode++)for(int r=0;r<Math.min(lines.length,250);r++){
            List<String> f=StatementImport.fields(lines[r],mode);int[] c=new int[10];c[0]=mode;
            // Lowercasing and dropping everything but letters and their marks (Devanagari vowel signs)
            // turns a header like "Txn. Date" into "txndate".
            for(int x=0;x<f.size();x++){String h=f.get(x).toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{M}]","");
                // Date and description keep the first matching column. The other fields take the
                // last match.
                if(Arrays.asList("date","txndate","transactiondate","datetime","transactiondateandtime","valuedate","postingdate","dateandtime","transactiondatetime","तारीख","दिनांक").contains(h)&&c[1]==0)c[1]=x+1;
                if(Arrays.asList("description","transactiondescription","paidtoreceivedfrom","tofrom","receiver","receivername","name","narration","particulars","transactionremarks","transactiondetails","remarks","merchant","merchantname","paidto","payee","विवरण").contains(h)&&c[2]==0)c[2]=x+1;
                if(h.matches("(debit|dr|withdrawals?|paidout)(amount|amt)?(rs|inr)?")||h.equals("निकासी"))c[3]=x+1;
                if(h.matches("(credit|cr|deposits?|paidin)(amount|amt)?(rs|inr)?")||h.equals("जमा"))c[4]=x+1;
                if(Arrays.asList("amount","amountinrs","transactionamount","amountinr","amountrs","netamount","राशि").contains(h))c[5]=x+1;
                if(Arrays.asList("type","direction","transactiontype","drcr","debitcredit","प्रकार").contains(h))c[6]=x+1;
                if(Arrays.asList("status","transactionstatus","स्थिति").contains(h))c[7]=x+1;
                if(Arrays.asList("mode","method","paymentmode","paymentmethod","channel","instrument").contains(h))c[9]=x+1;
                if(Arrays.asList("utr","utrno","utrnumber","transactionid","reference","referencenumber","referenceno","upitransactionid","upirefno").contains(h))c[8]=x+1;
            }
            if(c[1]>0&&c[2]>0&&(c[3]>0||c[4]>0||c[5]>0))return c;
        }
        return null;
    }
   }
