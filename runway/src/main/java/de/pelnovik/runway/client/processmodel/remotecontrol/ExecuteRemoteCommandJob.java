/*
 * Turns a remote-control URL into one ExecuteRemoteCommandTask. The query string is split into
 * parameters, and the part before the query becomes the base URL of a transient RunwayApp. The
 * parameter named command, in any letter case, is kept apart from the rest, which become
 * arguments. A parse failure or a missing command marks the job as failed and starts no task.
 * Finishing is left to the task's onFinished.
 */
package de.pelnovik.runway.client.processmodel.remotecontrol;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.processmodel.ProcessingJob;
import de.pelnovik.runway.helper.StringHelper;
import de.pelnovik.runway.helper.UrlHelper;
import de.pelnovik.runway.model.RunwayApp;

import java.net.URI;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class ExecuteRemoteCommandJob extends ProcessingJob<ExecuteRemoteCommandTask> {

    private final String url;

    public ExecuteRemoteCommandJob(String url) {
        super(Translator.translate("runway.taskdesc.ExecuteRemoteCommand"));
        this.url = url;
    }

    @Override
    public void doJob() {
        RunwayApp referencedApp = new RunwayApp();
        List<AbstractMap.SimpleImmutableEntry<String, String>> httpParameters;
        try {
            // URI.create throws on bad syntax, and getQuery returns null when the URL has no
            // query, so the split below throws too; both land in the catch and end the job with an
            // error.
            URI uri = URI.create(url);
            String queryOnlyUrl = uri.getQuery();
            httpParameters =
                    Arrays.stream(queryOnlyUrl.split("&"))
                            .filter(x -> !StringHelper.isEmpty(x))
                            .map(StringHelper::splitQueryParameter)
                            .collect(Collectors.toList());
            referencedApp.setBaseUrl(UrlHelper.getUriWithoutQuery(uri));
        } catch (Exception e) {
            setStatusToError(
                    Translator.translate("runway.msg.Invalid_communication_URL", url), e);
            return;
        }
        // Later duplicates win: for ?command=a&COMMAND=b the command is b, and a repeated argument
        // key keeps its last value, with keys compared case-sensitively.
        String command = null;
        HashMap<String, String> arguments = new HashMap<>();
        for (AbstractMap.SimpleImmutableEntry<String, String> httpParameter : httpParameters) {
            if ("command".equalsIgnoreCase(httpParameter.getKey())) {
                command = httpParameter.getValue();
            } else {
                arguments.put(httpParameter.getKey(), httpParameter.getValue());
            }
        }
        if (command == null) {
            setStatusToError(
                    Translator.translate("runway.msg.Invalid_communication_URL", url), null);
            return;
        }
        executeTasks(new ExecuteRemoteCommandTask(this, referencedApp, command, arguments));
    }

    @Override
    protected void onFinished() {

    }
}
