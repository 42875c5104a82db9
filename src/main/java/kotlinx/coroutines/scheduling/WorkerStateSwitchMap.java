/*
 * Builds a lookup table once, when the class is initialized, that turns a worker state's ordinal
 * into a fixed number from 1 to 5.
 */
package kotlinx.coroutines.scheduling;

// Maps each worker state's ordinal to its case index for switch statements over worker states.
public final class WorkerStateSwitchMap {
    /**
     * The array is sized to the enum's constant count, so any state not assigned below keeps the
     * default 0.
     */
    public static final int[] $SwitchMap$kotlinx$coroutines$scheduling$CoroutineScheduler$WorkerState = new int[CoroutineScheduler.WorkerState.values().length];

    static {
        // PARKING gets 1 wherever it sits in the enum, so reordering the states leaves the case
        // numbers unchanged.
        $SwitchMap$kotlinx$coroutines$scheduling$CoroutineScheduler$WorkerState[CoroutineScheduler.WorkerState.PARKING.ordinal()] = 1;
        $SwitchMap$kotlinx$coroutines$scheduling$CoroutineScheduler$WorkerState[CoroutineScheduler.WorkerState.BLOCKING.ordinal()] = 2;
        $SwitchMap$kotlinx$coroutines$scheduling$CoroutineScheduler$WorkerState[CoroutineScheduler.WorkerState.CPU_ACQUIRED.ordinal()] = 3;
        $SwitchMap$kotlinx$coroutines$scheduling$CoroutineScheduler$WorkerState[CoroutineScheduler.WorkerState.RETIRING.ordinal()] = 4;
        $SwitchMap$kotlinx$coroutines$scheduling$CoroutineScheduler$WorkerState[CoroutineScheduler.WorkerState.TERMINATED.ordinal()] = 5;
    }
}
