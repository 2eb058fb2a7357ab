/*
 * Tracks the lifecycle status of a unit of work (a job, task or step) in JavaFX properties, so a
 * UI can bind to its status, text and error message. Status starts at CONSTRUCTION and the setters
 * move it to INIT, RUNNING, FINISHED or ERROR. Setting ERROR also stores a message and an
 * exception. processInNewThread remembers each thread it starts so that killAllThreads can
 * interrupt them later. Subclasses supply their kind and a finish hook, which both finishing
 * methods call after they change the status.
 */
package de.pelnovik.runway.client.processmodel;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ProcessingEntity {

   private static final Logger LOGGER = LogManager.getLogger(ProcessingEntity.class);

   private final ReadOnlyObjectWrapper<ApplicationStatusEnum> status = new ReadOnlyObjectWrapper<>(ApplicationStatusEnum.CONSTRUCTION);
   private final ReadOnlyObjectWrapper<Exception> errorException = new ReadOnlyObjectWrapper<>();
   private final ReadOnlyStringWrapper errorMessage = new ReadOnlyStringWrapper();
   private final StringProperty text;
   private final LocalDateTime constructionTime;
   /**
    * Synchronized because threads may be added from one thread while killAllThreads iterates the
    * list from another.
    */
   private final List<Thread> openedThreads = Collections.synchronizedList(new ArrayList<>());

   ProcessingEntity(final String text) {
      this.text = new SimpleStringProperty(text);
      this.constructionTime = LocalDateTime.now();
   }

   public ApplicationStatusEnum getStatus() {
      return status.get();
   }

   public ReadOnlyObjectProperty<ApplicationStatusEnum> statusProperty() {
      return status.getReadOnlyProperty();
   }

   public String getText() {
      return text.get();
   }

   public StringProperty textProperty() {
      return text;
   }

   void setStatusToRunning() {
      LOGGER.debug(() -> "Setting status of " + debugString() + " to RUNNING.");
      status.set(ApplicationStatusEnum.RUNNING);
   }

   public void setStatusToError(final String errorMessage, final Exception exception) {
      // The log shows the exception's message when there is an exception, and otherwise the plain
      // error message on a new line. The exception is also passed to the logger, so it can print
      // the stack trace.
      LOGGER.warn(() -> "Setting status of " + debugString() + " to ERROR" + (exception != null ?
                                                                                " (" + exception.getMessage() + ")." :
                                                                                ".\n" + errorMessage), exception);
      status.set(ApplicationStatusEnum.ERROR);
      this.errorMessage.set(errorMessage);
      this.errorException.set(exception);
   }

   public boolean isSetToError() {
      return ApplicationStatusEnum.ERROR.equals(status.get());
   }

   void processInNewThread(final Runnable runnable) {
      final Thread thread = new Thread(runnable);
      // The name combines kind and text, such as "Processing STEP Copy files", so the thread can
      // be identified in logs.
      thread.setName("Processing " + getProcessingType() + " " + debugString());
      openedThreads.add(thread);
      thread.start();
   }

   /**
    * Interrupt the threads, processing this entity and its sub-entity.
    */
   public void killAllThreads() {
      // Only live threads are interrupted. An interrupt only sets a flag, so the runnable has to
      // check for it in order to stop.
      openedThreads.forEach(x -> {
         if (x.isAlive()) {
            x.interrupt();
         }
      });
   }

   public abstract ProcessingEntityEnum getProcessingType();

   /**
    * Inherit class has to act on finished. If steps are standalone they may do so.
    */
   protected abstract void onFinished();

   /**
    * Unlike setStatusToFinished, this also overrides an ERROR status before it runs the subclass
    * hook.
    */
   public void forcingStatusToFinished() {
      LOGGER.debug(() -> "Forcing status of " + debugString() + " to FINISHED.");
      status.set(ApplicationStatusEnum.FINISHED);
      onFinished();
   }

   public void setStatusToFinished() {
      // ERROR is sticky here: a failed entity stays in ERROR and its onFinished hook is skipped.
      if (isSetToError()) {
         LOGGER.debug(() -> "Do not setting status of " + debugString() + " to FINISHED, because it is in ERROR.");
         return;
      }
      LOGGER.debug(() -> "Setting status of " + debugString() + " to FINISHED.");
      status.set(ApplicationStatusEnum.FINISHED);
      onFinished();
   }

   /**
    * This calls the abstract getProcessingType, so it relies on the subclass being able to answer
    * from any thread that logs.
    */
   private String debugString() {
      return getProcessingType() + " " + getText();
   }

   void setStatusToInit() {
      LOGGER.debug(() -> "Setting status of " + debugString() + " to INIT.");
      status.set(ApplicationStatusEnum.INIT);
   }

   public Exception getErrorException() {
      return errorException.get();
   }

   public String getErrorMessage() {
      return errorMessage.get();
   }

   public ReadOnlyStringProperty errorMessageProperty() {
      return errorMessage.getReadOnlyProperty();
   }

   public LocalDateTime getConstructionTime() {
      return constructionTime;
   }

   public enum ProcessingEntityEnum {
      JOB,
      TASK,
      STEP
   }

   public enum ApplicationStatusEnum {
      CONSTRUCTION,
      INIT,
      RUNNING,
      FINISHED,
      ERROR
   }
}
