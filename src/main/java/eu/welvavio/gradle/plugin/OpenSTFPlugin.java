/*
 * Adds four Gradle tasks to a project, each of which runs one OpenSTFPluginRun method when the
 * task executes. Registration is lazy, and the work happens in each task's last action.
 */
package eu.welvavio.gradle.plugin;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;

public class OpenSTFPlugin implements Plugin<Project> {
    /**
     * Lets unbound method references such as OpenSTFPluginRun::connectFirstDevice be passed, with
     * the run object supplied as their first argument.
     */
    private interface TaskAction {
        void apply(OpenSTFPluginRun run, Task task);
    }

    private void register(Project project, String name, TaskAction action) {
        // Built once per registered task, at plugin-apply time, so the four tasks share no run
        // object.
        OpenSTFPluginRun toRun = new OpenSTFPluginRun(project);

        project
                .getTasks()
                .register(name, task ->
                        task.doLast(executingTask ->
                                action.apply(toRun, executingTask)
                        )
                );
    }

    @Override
    public void apply(Project target) {
        register(target, "connectFirstRemoteOpenSTF", OpenSTFPluginRun::connectFirstDevice);
        register(target, "disconnectRemotes", OpenSTFPluginRun::disconnectRemotes);
        register(target, "createSessionDevice", OpenSTFPluginRun::createSessionDevice);
        register(target, "disconnectFromSessionDevice", OpenSTFPluginRun::disconnectFromSessionDevice);
    }
}
