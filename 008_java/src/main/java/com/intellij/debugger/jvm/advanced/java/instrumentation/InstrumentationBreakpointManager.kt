/*
 * Tracks breakpoint instrumentation for one debug process, from a prepared result to an installed
 * request. Prepared results are parked in waitingInstallationInfo under ids handed out by
 * requestInstrumentationId. resolveInstallationStatus then removes the listed ids, loads their
 * compiled classes in the suspended frame, looks up the hit method, installs a request and
 * registers an InstrumentationBreakpointStateImpl with the requests manager.
 * resolveHotSwapInstallationStatus parks results before resolving them.
 * instrumentationIsImpossible removes an id instead and logs that outcome. Installed states can be
 * registered by id and looked up later.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebuggerUtils
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap.HotSwapInstrumentationTransactionState
import com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap.PendingBreakpointInstrumentationState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.containers.ContainerUtil
import com.sun.jdi.ClassLoaderReference

class InstrumentationBreakpointManager(private val debugProcess: DebugProcessImpl) {
    private var currentInstrumentationCompilationIndex: Int = 0

    /**
     * A weak-value map, so an entry can vanish once nothing else holds its state, and a lookup of
     * a registered id may return null.
     */
    private val instrumentationMap: MutableMap<Int, InstrumentationBreakpointStateImpl> =
        ContainerUtil.createWeakValueMap()

    /**
     * Entries leave this map only by removal in instrumentationIsImpossible or
     * resolveInstallationStatus.
     */
    private val waitingInstallationInfo: MutableMap<Int, PrepareInstrumentationResult> = mutableMapOf()

    internal val hotSwapInstrumentationTransactionState = HotSwapInstrumentationTransactionState(this)

    internal val pendingBreakpointInstrumentationState = PendingBreakpointInstrumentationState()

    fun getDebugProcess(): DebugProcessImpl {
        return debugProcess
    }

    fun requestInstrumentationId(): Int {
        // Post-increment: the first call returns 0 and leaves the counter at 1, so ids rise by one
        // per call.
        return currentInstrumentationCompilationIndex++
    }

    fun addInstalledInstrumentationState(instrumentationState: InstrumentationBreakpointStateImpl) {
        instrumentationMap[instrumentationState.instrumentationId] = instrumentationState
    }

    fun getInstalledInstrumentationState(instrumentationId: Int): InstrumentationBreakpointStateImpl? {
        return instrumentationMap[instrumentationId]
    }

    fun addWaitingInstallationInfo(preparationResults: List<PrepareInstrumentationResult>) {
        // associateBy keeps the last result for a repeated id, and putAll overwrites any earlier
        // entry with the same id.
        waitingInstallationInfo.putAll(preparationResults.associateBy { it.compilationData.instrumentationId })
    }

    fun resolveHotSwapInstallationStatus(
        suspendContext: SuspendContextImpl,
        preparationResults: List<PrepareInstrumentationResult>,
        toInstall: List<Int>,
        classLoaderReference: ClassLoaderReference
    ) {
        // Parking must happen first so the ids in toInstall are found by the removal in
        // resolveInstallationStatus.
        addWaitingInstallationInfo(preparationResults)
        resolveInstallationStatus(suspendContext, toInstall, classLoaderReference)
    }

    fun instrumentationIsImpossible(instrumentationId: Int) {
        // Removal means a second call for the same id finds nothing and logs an error; statistics
        // are logged only when an entry existed.
        val installationInfo = waitingInstallationInfo.remove(instrumentationId)
        if (installationInfo == null) {
            Logger.getInstance(InstrumentationBreakpointManager::class.java)
                .error("No instrumentation found for ID: $instrumentationId")
        }
        installationInfo?.compilationData?.let {
            BreakpointInstrumentationStatisticsCollector.logInstrumentationOutcome(
                debugProcess.project,
                it.instrumentationKind,
                BreakpointInstrumentationOutcome.INSTRUMENTATION_IS_IMPOSSIBLE,
                it.diagnostic.language
            )
        }
    }

    fun resolveInstallationStatus(
        suspendContext: SuspendContextImpl,
        toInstall: List<Int>,
        classLoaderReference: ClassLoaderReference
    ) {
        // Ids with no waiting entry are skipped silently. Each found entry is removed before
        // loading, so no outcome below leaves it waiting.
        val toProcess = toInstall.mapNotNull { waitingInstallationInfo.remove(it) }

        // Requires a suspend context with a frame; a null frame proxy throws here after the
        // entries were already removed.
        val frameProxy = suspendContext.frameProxy!!
        val evaluationContext = EvaluationContextImpl(suspendContext, frameProxy)

        for (preparationResult in toProcess) {
            val instrumentationCompilationData = preparationResult.compilationData
            // When loading reports false, the entry is dropped with no report.
            val classesLoaded = instrumentationCompilationData.loadClasses(evaluationContext, classLoaderReference)
            if (classesLoaded) {
                val className = instrumentationCompilationData.className
                val diagnostic = instrumentationCompilationData.diagnostic

                val cls = debugProcess.findClass(evaluationContext, className, classLoaderReference)
                if (cls == null) {
                    reportInstrumentationProblem(
                        Logger.getInstance(InstrumentationBreakpointManager::class.java),
                        "Cannot find cls compiled for $className", null,
                        listOfNotNull(diagnostic),
                        BreakpointInstrumentationFailDetails.LOADING_NO_FRAGMENT_ENTRY_CLASS
                    )
                    // Skips to the next result; this entry is already gone from the waiting map.
                    continue
                }

                val hitMethod = DebuggerUtils.findMethod(cls, getBreakpointHitMethodName(), getBreakpointHitDescriptor())
                if (hitMethod == null) {
                    reportInstrumentationProblem(
                        Logger.getInstance(InstrumentationBreakpointManager::class.java),
                        "Cannot find method ${getBreakpointHitMethodName()} in $className", null,
                        listOfNotNull(diagnostic),
                        BreakpointInstrumentationFailDetails.LOADING_NO_FRAGMENT_ENTRY_METHOD
                    )
                    continue
                }

                val stateImpl = InstrumentationBreakpointStateImpl(
                    instrumentationCompilationData.instrumentationId,
                    diagnostic,
                    instrumentationCompilationData.breakpointExpressions
                )
                // This assignment and the install call both require originalRequestor to be
                // non-null, or they throw.
                stateImpl.originalRequestor = preparationResult.compilationData.originalRequestor!!
                installInstrumentationBreakpointRequest(
                    debugProcess,
                    hitMethod,
                    stateImpl,
                    instrumentationCompilationData.originalRequestor!!
                )
                // Registering the state ties it to the breakpoint's own requestor in the requests
                // manager.
                debugProcess.requestsManager.addInstrumentationInfo(stateImpl.originalRequestor, stateImpl)
            }
        }
    }

    /**
     * Reads without removing, so it works before the ids are resolved; ids with no waiting entry
     * or no diagnostic are left out.
     */
    fun getDiagnosticsForInstrumentationIds(instrumentedIds: List<Int>) =
        instrumentedIds.mapNotNull { waitingInstallationInfo[it]?.compilationData?.diagnostic }
}
