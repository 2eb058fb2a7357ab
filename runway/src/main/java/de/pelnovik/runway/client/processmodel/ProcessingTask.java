/*
 * Runs the steps of one task, either each in its own thread or one after another on the caller's
 * thread. The steps are kept in an observable list guarded by a lock on that list. executeSteps
 * refuses new steps once the task is FINISHED, marks them running, stores them and notifies an
 * optional listener. It then runs each step's doStep, turning any exception into error status on
 * that step. The parent job reference lets subclasses reach state shared across the job.
 */
package de.pelnovik.runway.client.processmodel;

import de.pelnovik.runway.model.RunwayRuntimeException;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public abstract class ProcessingTask<STEP_TYPE extends ProcessingStep, PARENT_TYPE extends ProcessingJob> extends ProcessingEntity {
	protected final ObservableList<STEP_TYPE> steps = FXCollections.observableArrayList();
	
	private final PARENT_TYPE parentJob;
	
	private Consumer<STEP_TYPE> onStepsAdded = null;

	public ProcessingTask(PARENT_TYPE parentJob, String text) {
		super(text);
		this.parentJob = parentJob;
	}
	
	protected void executeSteps(STEP_TYPE... processingSteps) {
		executeSteps(true, processingSteps);
	}
	
	/**
	 * On a FINISHED task this throws RunwayRuntimeException naming the task and the comma-joined
	 * step texts, before any step is marked, stored or started.
	 */
	protected void executeSteps(boolean processInNewThread, STEP_TYPE... processingSteps) {
		if(getStatus().equals(ApplicationStatusEnum.FINISHED)) {
			throw new RunwayRuntimeException("Task " + getText() + " was already finished. No way to add steps " + Arrays.stream(processingSteps).map(ProcessingEntity::getText).collect(Collectors.joining(",")) + ".");
		}
		
		Arrays.stream(processingSteps).forEach(ProcessingEntity::setStatusToRunning);

		// The listener is read under the same lock that setOnStepsAdded replays under, so each
		// step reaches it exactly once.
		Consumer<STEP_TYPE> listener;
		synchronized(steps) {
			steps.addAll(processingSteps);
			listener = onStepsAdded;
		}
		
		if(listener != null) {
			for(STEP_TYPE processingStep : processingSteps)  {
				listener.accept(processingStep);
			}
		}
		
		// With false, the steps run in array order on the calling thread, and this method returns
		// only after the last doStep has returned.
		if(processInNewThread) {
			Arrays.stream(processingSteps)
			.forEach(x -> processInNewThread(() -> processInternal(x)));
		} else {
			Arrays.stream(processingSteps)
			.forEach(this::processInternal);
		}
	}

	private void processInternal(STEP_TYPE currentStep) {
		try {
			currentStep.doStep();
		} catch(Exception e) {
			currentStep.setStatusToError(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns false when no step was ever added, so a task without steps never reports all its
	 * steps finished.
	 */
	boolean containsOnlyFinishedSteps() {
		synchronized(steps) {
			if(steps.isEmpty()) {
				return false;
			}
			return steps.stream()
					.allMatch(x -> x.getStatus().equals(ApplicationStatusEnum.FINISHED));
		}
	}
	
	@Override
	public ProcessingEntityEnum getProcessingType() {
		return ProcessingEntityEnum.TASK;
	}
	
	protected abstract void doTask();

	public void setOnStepsAdded(Consumer<STEP_TYPE> onStepsAdded) {
		synchronized(steps) {
			steps.forEach(onStepsAdded);
			this.onStepsAdded = onStepsAdded;
		}
	}
	
	@Override
	public void killAllThreads() {
		super.killAllThreads();
		synchronized(steps) {
			steps.forEach(ProcessingEntity::killAllThreads);
		}
	}

	public PARENT_TYPE getParentJob() {
		return parentJob;
	}
	
}
