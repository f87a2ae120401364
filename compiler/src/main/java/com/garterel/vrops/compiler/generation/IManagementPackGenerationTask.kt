/*
 * Defines a build task that prints numbered step banners, and through its companion derives an
 * adapter's namespace, file and class names from a product owner and target product. Implementers
 * supply buildStepCounter. Each printBuildStep call shows the counter's current value and then
 * increments it, so steps are numbered consecutively from wherever the counter starts.
 */
package com.garterel.vrops.compiler.generation

import java.util.Locale

interface IManagementPackGenerationTask {

    var buildStepCounter: Int

    companion object {
        const val COMPILER_CONFIG_PROPERTIES_LOCATION = "config/compiler_config.properties";

        /**
         * True only when the JVM has an interactive console; it decides whether ANSI colour codes
         * are emitted, so redirected output stays plain.
         */
        val kindaSortaIsATtyCheck = System.console() != null

        /**
         * toString gives the snake_case key text, e.g. IsLicensed gives "is_licensed".
         */
        enum class AdapterPropertiesFileKeys {
            AdapterFolderName {
                override fun toString() = "adapter_folder_name"
            },

            ProductOwner {
                override fun toString() = "product_owner"
            },

            TargetProduct {
                override fun toString() = "target_product"
            },

            IsLicensed {
                override fun toString() = "is_licensed"
            },

            IsLicensableByAdapterInstance {
                override fun toString() = "is_licensable_by_adapter_instance"
            }
        }

        /**
         * An empty owner drops its segment and dot. For example, ("Blue Medora", "My-SQL") gives
         * "com.garterel.vrealize.adapter.garterel.mysql". Lowercasing uses the default locale,
         * so results can vary by locale.
         */
        fun getAdapterNamespace(productOwner: String, targetProduct: String): String =
                "com.garterel.vrealize.adapter.${if (productOwner.isEmpty()) "" else "${removeSpacesAndDashes(productOwner).lowercase(Locale.getDefault())}."}${removeSpacesAndDashes(targetProduct).lowercase(Locale.getDefault())}"

        fun removeSpacesAndDashes(input: String): String = input.replace(" ", "").replace("-", "")

        /**
         * Drops the owner and its trailing space when the owner is blank, including whitespace
         * only, whereas getAdapterNamespace drops it only when the owner is empty.
         */
        fun getProductCodeNameWithSpaces(productOwner: String, targetProduct: String): String = "${if (productOwner.isBlank()) "" else "$productOwner "}$targetProduct"

        /**
         * For example, ("Blue Medora", "My-SQL") gives "GarteRelMySQL.properties".
         */
        fun propertiesFileName(productOwner: String, targetProduct: String): String = "${removeSpacesAndDashes(getProductCodeNameWithSpaces(productOwner, targetProduct))}.properties"

        /**
         * No lowercasing happens here, so ("Ab Cd", "Ef-Gh") gives "AbCdEfGhAdapter".
         */
        fun getAdapterClassName(productOwner: String, targetProduct: String): String = removeSpacesAndDashes("${productOwner}${targetProduct}Adapter")

    }

    fun printBuildStep(buildStep: String) {
        // Wraps the banner in ANSI green and a reset code only when a console is attached;
        // trimIndent and trim remove the blank lines at both ends of the raw string.
        println(
            StringBuilder()
                .append(System.lineSeparator())
                .append(if (Companion.kindaSortaIsATtyCheck) "\u001B[32m" else "")
                .append("""
                        
                        *****
                        * $buildStepCounter. $buildStep
                        ***
                        
                    """.trimIndent().trim())
                .append(if (Companion.kindaSortaIsATtyCheck) "\u001B[0m" else "")
                .toString()
        )

        buildStepCounter++
    }

}
