// Stand-in for the vROps licence server that a licensed adapter must pass before it collects.
// This stand-in holds no licences at all, so it refuses every request.
package com.vmware.tvs.vrealize.adapter.core.licensing;

import com.vmware.tvs.vrealize.adapter.core.LicenseComputation;

import java.util.Set;

/**
 * The licence server as a licensed adapter sees it. It has no licence store: whatever key,
 * solution, feature sets or computation it is asked about, the answer is a refusal.
 */
public final class LicenseServer {
    private LicenseServer() {
    }

    /**
     * Asks for a licence to collect for the given solution.
     *
     * @return the reason the licence is refused; never null, since no licence is ever granted here
     */
    public static String check(String licenseKey, String solutionId, Set<DLFSet> allowedDLFs, LicenseComputation licenseComputation) {
        String solution = solutionId == null || solutionId.isBlank() ? "(no solution id)" : solutionId;
        if (licenseKey == null || licenseKey.isBlank()) {
            return "No licence key was given for solution " + solution + ".";
        }
        if (allowedDLFs == null || allowedDLFs.isEmpty()) {
            return "Solution " + solution + " names no licence feature sets.";
        }
        if (licenseComputation == null) {
            return "Solution " + solution + " names no licence computation.";
        }
        // Always a refusal: unlike a real licence server, this stub grants no key.
        return "The licence key for solution " + solution + " (feature sets " + allowedDLFs
            + ", computation " + licenseComputation + ") is not known to this licence server, which holds no licences.";
    }
}
