package in.wellefen.app;

import java.util.function.ToIntFunction;

// Sort key: the start offset of a parser candidate.
public final class CandidateStartFunction implements ToIntFunction {
    public CandidateStartFunction() {
    }

    /**
     * Throws ClassCastException for anything but an AlertParser.Candidate. The key is
     * candidate.start unchanged.
     */
    @Override
    public final int applyAsInt(Object val) {
        AlertParser.Candidate candidate = (AlertParser.Candidate) val;
        return candidate.start;
    }
}
