package com.talsano.myapplication

class KeyAt2(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * Index outside items throws; keys must stay distinct, as lazy grids require.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
