/*
 * Runs a job's tasks side by side. executeTasks marks each task running, stores it in an
 * observable list and reports it to an optional added-listener, then starts each task's doTask
 * through processInNewThread. The task list is the state shared with the finished check and with
 * killAllThreads. A listener registered later first receives every task already stored.
 */
package de.pelnovik.runway.client.processmodel;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public abstract class ProcessingJob<TASKTYPE extends ProcessingTask> extends ProcessingEntity {
	private final ObservableList<TASKTYPE> tasks = FXCollections.observableArrayList();
	
	private Consumer<TASKTYPE> onTasksAdded = null;
	
	protected ProcessingJob(String text) {
		super(text);
	}
	
	@SafeVarargs
	public final void executeTasks(TASKTYPE... processingTask) {
		executeTasks(List.of(processingTask));
	}
	
	public final void executeTasks(Collection<TASKTYPE> processingTasks) {
		processingTasks.forEach(ProcessingEntity::setStatusToRunning);
		
		tasks.addAll(processingTasks);

		if(onTasksAdded != null) {
			processingTasks.forEach(x -> onTasksAdded.accept(x));
		}
		
		// once tasks were added, the job leaves the construction state and is initialized
		if(getStatus() == ApplicationStatusEnum.CONSTRUCTION) {
			setStatusToInit();
		}
		// A task that throws is put into error status with the exception's message, so the
		// exception does not escape its thread.
		processingTasks.forEach(x -> processInNewThread(() -> {
			try {
				x.doTask();
			} catch(Exception e) {
				x.setStatusToError(e.getMessage(), e);
			}
		}));
	}

	public void setOnTasksAdded(Consumer<TASKTYPE> onTasksAdded) {
		tasks.forEach(onTasksAdded);
		this.onTasksAdded = onTasksAdded;
	}
	
	public boolean hasTasks() {
		return !tasks.isEmpty();
	}
	
	/**
	 * An empty job returns false, so it never counts as done; a task in error also keeps this
	 * false.
	 */
	public boolean containsOnlyFinishedTasks() {
		if(tasks.isEmpty()) {
			return false;
		}
		return tasks.stream()
		.allMatch(x -> x.getStatus() == ApplicationStatusEnum.FINISHED);
	}


	@Override
	public ProcessingEntityEnum getProcessingType() {
		return ProcessingEntityEnum.JOB;
	}


	public abstract void doJob();
	
	@Override
	public void killAllThreads() {
		super.killAllThreads();
		tasks.forEach(ProcessingTask::killAllThreads);
	}

}
