/*
 * Holds one Command and runs it on request, recording that a run took place. The factories ignore
 * the workbook or sheet they are given; createForTables wraps the PivotTables object itself as the
 * command.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.WorkSheet;
import com.selnotia.ss.Workbook;

public class CommandHolder {
   private final Command owner;
   private boolean done;

   protected static CommandHolder create(Command command, Workbook workbook) {
      return new CommandHolder(command);
   }

   protected static CommandHolder createForTables(PivotTables tables, Workbook workbook) {
      return new CommandHolder(tables);
   }

   protected static CommandHolder create(Command command, WorkSheet sheet) {
      return new CommandHolder(command);
   }

   private CommandHolder(Command command) {
      this.owner = command;
   }

   /**
    * A null command is skipped, yet done is still set.
    */
   protected void run(Command command) throws com.selnotia.util.XlsException {
      if(command != null) {
         command.execute();
      }

      this.done = true;
   }

   protected void runOwner() throws com.selnotia.util.XlsException {
      this.run(this.owner);
   }

   protected void finish() {
   }

   public interface Command {
      void execute() throws com.selnotia.util.XlsException;
   }
}
