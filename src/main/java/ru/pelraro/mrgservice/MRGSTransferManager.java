/*
 * Groups two things: the callback interface that reports sent requests, with the response text on
 * success or an error message on failure, and a checked exception type for transfer errors.
 */
package ru.pelraro.mrgservice;

public final class MRGSTransferManager {

    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String data, MRGSMap params);

        void uploadFailed(MRGSMap request, String error, MRGSMap params);
    }

    public static class MRGSTransferException extends Exception {
        public MRGSTransferException(String message) {
            super(message);
        }
    }
}
