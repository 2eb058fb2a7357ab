/*
 * Gathers a plain-text report about one running app process and writes it to SysInfos.txt. All
 * collection happens in the constructor: the process is matched to a local JVM through the attach
 * API. Sections for the process, its rebuilt start command, the Runway settings and the JVM's
 * system properties are then appended to a shared buffer. saveAsFile only writes that buffer, so
 * it can be called any number of times after construction.
 */
package de.pelnovik.runway.client.analysis;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import de.pelnovik.runway.client.manager.JavaRuntimeManager;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.processmodel.bootstrap.StartingClientTask;
import de.pelnovik.runway.model.RunwayAppJavaRuntime;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcessDebugInfo {

    private static final Logger LOGGER = LogManager.getLogger(ProcessDebugInfo.class);

    /**
     * Holds the report text built by the constructor and read by saveAsFile.
     */
    private final StringBuilder stringBuilder = new StringBuilder();

    private final VirtualMachineDescriptor vmDescriptor;
    private final RunwayProcess runwayProcess;
    private final RunwayAppJavaRuntime runtime;


    public ProcessDebugInfo(RunwayProcess runwayProcess) {
        this.runwayProcess = runwayProcess;
        this.runtime = JavaRuntimeManager.INSTANCE.getFirstAvailableRuntime(runwayProcess.getRunwayApp());
        List<VirtualMachineDescriptor> vms = VirtualMachine.list();
        // Attach ids are matched against the process id as a decimal string; with no match the
        // descriptor stays null and the report holds a single not-found line.
        this.vmDescriptor = vms.stream()
                .filter(x -> x.id().equals("" + runwayProcess.getProcessId()))
                .findFirst()
                .orElse(null);
        if (this.vmDescriptor == null) {
            this.stringBuilder.append("Could not find a process for ").append(runwayProcess).append("\n");
        } else {
            LOGGER.atInfo().log("Found Java process: {}:{}", vmDescriptor::id, vmDescriptor::displayName);
            try {
                this.stringBuilder.append("Process:\n");
                this.stringBuilder.append("--------------\n");
                this.stringBuilder.append(vmDescriptor.displayName()).append("/").append(vmDescriptor.id()).append("\n");
                this.stringBuilder.append("\n").append("\n");
                this.stringBuilder.append("Start Command:\n");
                this.stringBuilder.append("----------------\n");
                // The start command is rebuilt from the app, its first available runtime and the
                // JMX port, not read from the running process.
                this.stringBuilder.append(String.join(" ", StartingClientTask.buildCommand(this.runtime, runwayProcess.getRunwayApp(), runwayProcess.getJmxPort()))).append("\n");
                this.stringBuilder.append("\n").append("\n");
                this.stringBuilder.append("Runway Properties:\n");
                this.stringBuilder.append("------------------\n");
                RunwaySettingsManager.INSTANCE.logSettings(stringBuilder);
                this.stringBuilder.append("\n").append("\n");

                // Any exception in this block is logged and ends collection, leaving the text
                // appended so far in the report; an attach failure therefore still keeps the
                // process, command and settings sections.
                VirtualMachine vm = VirtualMachine.attach(vmDescriptor.id());
                this.stringBuilder.append("System Properties:\n");
                this.stringBuilder.append("------------------\n");
                vm.getSystemProperties().forEach((key, value) ->
                        this.stringBuilder.append(key).append("=").append(value).append("\n")
                );
                this.stringBuilder.append("\n").append("\n");
                vm.detach();
            } catch (Exception e) {
                LOGGER.atWarn().withThrowable(e).log("Could not attach to the VM " + vmDescriptor.id() + ": " + e.getMessage());
            }
        }
    }

    public VirtualMachineDescriptor getVmDescriptor() {
        return this.vmDescriptor;
    }

    public RunwayProcess getRunwayProcess() {
        return this.runwayProcess;
    }

    /**
     * Replaces any existing SysInfos.txt in the given directory with the report; write failures
     * are logged, not thrown, so callers get no signal that the file is missing.
     */
    public void saveAsFile(Path directory) {
        try {
            Path file = directory.resolve("SysInfos.txt");
            Files.deleteIfExists(file);
            try (FileWriter fileWriter = new FileWriter(file.toFile())) {
                fileWriter.write(this.stringBuilder.toString());
            }
            LOGGER.atInfo().log("Process infos written to {}", file::toAbsolutePath);
        } catch (IOException e){
            LOGGER.atError().withThrowable(e).log("Could not write to file: "+directory.toAbsolutePath()+"\\SysInfos.txt");
        }
    }


}
