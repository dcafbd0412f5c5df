// Stand-in for the Databricks runtime's com.databricks.rpc.JsonSerializable, which dbutils-api ships without code (the
// runtime provides it) and which its CommandContext implements; with it, a notebook context can be made outside the
// runtime. Only the trait initializer that CommandContext's constructor calls; nothing calls its JSON members here.
package com.databricks.rpc;

public interface JsonSerializable {
    static void $init$(JsonSerializable self) {
    }
}
