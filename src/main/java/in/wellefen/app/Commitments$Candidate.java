package in.wellefen.app;

import java.time.LocalDate;

/**
 * Mutable per-family state built by families(); consistent turns false on mixed payee, rail or
 * owner.
 */
final class Commitments$Candidate{
    PaymentRow row;
    long paise;
    LocalDate last;
    boolean consistent=true;

    public Commitments$Candidate(PaymentRow row,long paise,LocalDate last){
        this.row=row;
        this.paise=paise;
        this.last=last;
    }
}
