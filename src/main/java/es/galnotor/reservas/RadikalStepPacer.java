package es.galnotor.reservas;

/**
 * Paces the automatic steps of RadikalAssistantActivity: each step waits a short moment after the
 * page's answer, and the wait doubles, up to a cap, while the page keeps giving the same answer,
 * so a screen that does not change is not hammered. A new page starts over.
 */
final class RadikalStepPacer {
    private static final long STEP_MILLIS = 600;
    private static final long MAX_MILLIS = 4000;
    private String lastAnswer;
    private int repeats;

    void reset() {
        lastAnswer = null;
        repeats = 0;
    }

    long afterResult(String stage, String message) {
        String answer = stage + "\n" + message;
        repeats = answer.equals(lastAnswer) ? repeats + 1 : 0;
        lastAnswer = answer;
        return Math.min(MAX_MILLIS, STEP_MILLIS << Math.min(repeats, 3));
    }
}
