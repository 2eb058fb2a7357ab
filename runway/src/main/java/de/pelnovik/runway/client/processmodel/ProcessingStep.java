/*
 * Models a countable step that belongs to a parent task, with progress held in curValue against
 * maxValue. A listener on curValue marks the step FINISHED once the value reaches maxValue while
 * the step is RUNNING. Finishing then asks the parent task to finish if all of its steps are done.
 */
package de.pelnovik.runway.client.processmodel;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

public abstract class ProcessingStep<PARENT_TYPE extends ProcessingTask> extends ProcessingEntity {
   private final StringProperty unit;
   private final IntegerProperty maxValue;
   protected final IntegerProperty curValue = new SimpleIntegerProperty(0);
   protected final ChangeListener<Number> changeListenerValueReached;
   private final PARENT_TYPE parentTask;

   public ProcessingStep(final PARENT_TYPE parentTask, final String text, final String unit, final int maxValue) {
      super(text);
      this.parentTask = parentTask;
      this.maxValue = new SimpleIntegerProperty(maxValue);
      this.unit = new SimpleStringProperty(unit);

      changeListenerValueReached = (obs, oldValue, newValue) -> {
         // Example: with maxValue 10, setting curValue to 10 or more while RUNNING finishes the
         // step. Reaching 10 before RUNNING does not, and changing maxValue alone never triggers
         // this check.
         if (getStatus() == ApplicationStatusEnum.RUNNING && this.maxValue.get() <= curValue.get()) {
            setStatusToFinished();
         }
      };
      curValue.addListener(changeListenerValueReached);
   }

   public int getMaxValue() {
      return maxValue.get();
   }

   public IntegerProperty maxValueProperty() {
      return maxValue;
   }

   public int getCurValue() {
      return curValue.get();
   }

   public void setCurValue(final int curValue) {
      this.curValue.set(curValue);
   }

   public IntegerProperty curValueProperty() {
      return curValue;
   }

   @Override
   protected void onFinished() {
      // The parent finishes only while it is RUNNING and reports only finished steps. This way the
      // last step to finish completes the task.
      if (parentTask.getStatus() == ApplicationStatusEnum.RUNNING && parentTask.containsOnlyFinishedSteps()) {
         parentTask.setStatusToFinished();
      }
   }

   public PARENT_TYPE getParentTask() {
      return parentTask;
   }

   @Override
   public ProcessingEntityEnum getProcessingType() {
      return ProcessingEntityEnum.STEP;
   }

   public abstract void doStep();
}
