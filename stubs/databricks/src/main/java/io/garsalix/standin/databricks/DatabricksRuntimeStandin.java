// Stand-in for the Databricks runtime's part of dbutils: the notebook context that the runtime installs into
// com.databricks.dbutils_v1.DBUtilsHolder (dbutils.notebook.getContext with the notebook path and user). Only these
// members answer; the rest of dbutils throws.
package io.garsalix.standin.databricks;

import java.lang.reflect.Proxy;
import java.util.Map;

import com.databricks.backend.common.rpc.CommandContext;
import com.databricks.dbutils_v1.DBUtilsHolder;
import com.databricks.dbutils_v1.DBUtilsV1;
import com.databricks.dbutils_v1.NotebookUtils;
import scala.Option;

public final class DatabricksRuntimeStandin {

    /** The context of a notebook command, with the notebook's path and user. */
    public static final class NotebookContext extends CommandContext {
        private final String notebookPath;
        private final String user;

        NotebookContext(String notebookPath, String user) {
            super(Option.empty(), Option.empty(), Option.empty(), scala.collection.immutable.Map$.MODULE$.empty(), scala.collection.immutable.Map$.MODULE$.empty());
            this.notebookPath = notebookPath;
            this.user = user;
        }

        @Override
        public Option<String> notebookPath() {
            return Option.apply(notebookPath);
        }

        public Option<String> userName() {
            return Option.apply(user);
        }
    }

    private DatabricksRuntimeStandin() {}

    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (!answers.containsKey(method.getName())) throw new UnsupportedOperationException("dbutils stand-in: " + method.getName());
            return answers.get(method.getName());
        }));
    }

    /** Installs, for this thread and the threads it starts, the dbutils of a notebook at notebookPath run by user. */
    public static void install(String notebookPath, String user) {
        NotebookUtils notebook = answering(NotebookUtils.class, Map.of("getContext", new NotebookContext(notebookPath, user)));
        DBUtilsHolder.dbutils0().set(answering(DBUtilsV1.class, Map.of("notebook", notebook)));
    }
}
