package eu.welvavio.gradle.plugin;

import java.io.File;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Does Gradle's part, which no Gradle here can: GradleHost TASK [-PKEY=VALUE]... builds a project in
 * the current folder, sets the properties, applies the plugin by its id and runs TASK's actions.
 */
public class GradleHost {
    public static void main(String[] args) {
        run(ProjectBuilder.builder().withProjectDir(new File("").getAbsoluteFile()).build(), args);
    }

    static void run(Project project, String... args) {
        for (String arg : args) {
            if (arg.startsWith("-P")) {
                // A limit of 2 keeps later '=' in the value, so -PA=b=c sets A to "b=c"; an
                // argument without '=' throws ArrayIndexOutOfBoundsException.
                String[] property = arg.substring(2).split("=", 2);
                project.getExtensions().getExtraProperties().set(property[0], property[1]);
            }
        }
        // Properties are set before this, so they already exist while the plugin is applied.
        project.getPluginManager().apply("eu.welvavio.openstf");
        // args[0] must be the task name; with no arguments this throws.
        Task task = project.getTasks().getByName(args[0]);
        task.getActions().forEach(action -> action.execute(task));
    }
}
