package io.garsalix.sparkcollector.datasources.naming

// NOTE: Extending the GenericKeyValueOverrides class and defining a 'singleton' object,
// make sure these maps are defined in one place/static using the same objects
object DatasourceLogicalNameOverrides extends GenericKeyValueOverrides
