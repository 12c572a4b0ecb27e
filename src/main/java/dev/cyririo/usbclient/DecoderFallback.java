/*
 * Tries decoder candidates in order and remembers which attempts failed, so later opens skip them.
 * Each distinct candidate name yields a tuned attempt followed by a compatible one. open returns
 * the first non-null result and records that attempt as active. rejectActive adds the active
 * attempt to the failed set after a later failure.
 */
package dev.cyririo.usbclient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

final class DecoderFallback<T> {
    static final class Candidate {
        final String name;
        final boolean lowLatency;

        Candidate(String name, boolean lowLatency) {
            this.name = name;
            this.lowLatency = lowLatency;
        }
    }

    static final class Attempt {
        final Candidate candidate;
        final boolean tuned;

        Attempt(Candidate candidate, boolean tuned) {
            this.candidate = candidate;
            this.tuned = tuned;
        }

        /**
         * Key used in the failed set, e.g. "default/compatible" for the compatible attempt of a
         * null name.
         */
        String key() {
            return (candidate.name == null ? "default" : candidate.name) + (tuned ? "/tuned" : "/compatible");
        }
    }

    interface Open<T> {
        T open(Attempt attempt) throws Exception;
    }

    private final List<Attempt> attempts = new ArrayList<>();
    private final Set<String> failed = new HashSet<>();
    private Attempt active;

    DecoderFallback(List<Candidate> candidates) {
        Set<String> seen = new HashSet<>();
        for (Candidate candidate : candidates) {
            // For a repeated name only the first candidate and its lowLatency flag are kept; a
            // null name also counts once.
            if (seen.add(candidate.name)) {
                attempts.add(new Attempt(candidate, true));
                attempts.add(new Attempt(candidate, false));
            }
        }
    }

    T open(Open<T> opener, BiConsumer<Attempt, Throwable> trace) {
        active = null;
        for (Attempt attempt : attempts) {
            if (failed.contains(attempt.key())) continue;
            try {
                T result = opener.open(attempt);
                // A null result is turned into a failure, so it is recorded in the failed set like
                // a thrown error.
                if (result == null) throw new IllegalStateException("Decoder returned null");
                active = attempt;
                return result;
            } catch (Exception | LinkageError error) {
                failed.add(attempt.key());
                trace.accept(attempt, error);
            }
        }
        // Null once every attempt has failed; failures persist for the life of this object.
        return null;
    }

    Attempt active() {
        return active;
    }

    void rejectActive() {
        if (active != null) failed.add(active.key());
        active = null;
    }
}
