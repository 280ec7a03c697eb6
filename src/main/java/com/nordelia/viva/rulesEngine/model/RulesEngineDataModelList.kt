/*
 * Wraps a list of RulesEngineDataModel entries in one rules property.
 */
package com.nordelia.viva.rulesEngine.model

data class RulesEngineDataModelList(val rules: List<RulesEngineDataModel>)
