/*
 * Builds the display names of Brazil's 26 states and the Federal District, 27 entries in
 * alphabetical order.
 */
package br.com.branenix.carnavalrio2018.util

class ListState {
    companion object {
        /**
         * A new ArrayList is built on every call, so no list instance is shared between callers,
         * and each index always maps to the same name.
         */
        fun getListState(): List<String> {
            val listState = ArrayList<String>()
            listState.add("Acre")
            listState.add("Alagoas")
            listState.add("Amapá")
            listState.add("Amazonas")
            listState.add("Bahia")
            listState.add("Ceará")
            // "Distrito Federal" is placed alphabetically among the states rather than at the end.
            listState.add("Distrito Federal")
            listState.add("Espírito Santo")
            listState.add("Goiás")
            listState.add("Maranhão")
            listState.add("Mato Grosso")
            listState.add("Mato Grosso do Sul")
            listState.add("Minas Gerais")
            listState.add("Pará")
            listState.add("Paraíba")
            listState.add("Paraná")
            listState.add("Pernambuco")
            listState.add("Piauí")
            listState.add("Rio de Janeiro")
            listState.add("Rio Grande do Norte")
            listState.add("Rio Grande do Sul")
            listState.add("Rondônia")
            listState.add("Roraima")
            listState.add("Santa Catarina")
            listState.add("São Paulo")
            listState.add("Sergipe")
            listState.add("Tocantins")
            return listState
        }
    }
}
