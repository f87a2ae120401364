/*
 * Decides which vSphere queries are due in a collection cycle, opens one vSphere client for them
 * and gathers their results keyed by each operation's unique identifier. runOperations filters the
 * operations by cadence, then asks the companion getClient, which reads host, user and password
 * from the adapter instance's credentials and calls the injected IVSphereClientFactory. Each due
 * operation's function is invoked with that single client, which is closed after the batch.
 * Credential and connection problems become this class's nested Exception and yield an empty map,
 * while selected per-operation faults only drop that operation's entry.
 */
package com.garterel.vrops.compiler.execution.configuration.collection

import com.garterel.vrops.compiler.execution.ManagementPackConstants
import com.integrien.alive.common.adapter3.IdentifierCredentialProperties
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.sun.xml.internal.ws.client.ClientTransportException
import com.vmware.tvs.vrealize.adapter.core.extensions.vsphere.IVSphereClient
import com.vmware.tvs.vrealize.adapter.core.extensions.vsphere.vSphereClient
import com.vmware.vim25.InvalidLocaleFaultMsg
import com.vmware.vim25.InvalidLoginFaultMsg
import com.vmware.vim25.InvalidPropertyFaultMsg
import com.vmware.vim25.ObjectContent
import com.vmware.vim25.RuntimeFaultFaultMsg
import com.vmware.vrops.logging.AdapterLoggerFactory
import java.net.SocketException

/**
 * Result of one operation's function; a null result means no entry for that operation.
 */
typealias VSphereClientValueType   = List<ObjectContent>
typealias VSphereClientOperationID = String

/**
 *  Wraps the [VSphereClientOperation] objects that use the [IVSphereClient]
 *  to retrieve data from the vSphere server.
 */
class VSphereClientConfiguration(operations        : Set<VSphereClientOperation>,
                                 var iVSphereClientFactory : IVSphereClientFactory = VSphereClientFactory()) {

    /** Map of unique identifier to [VSphereClientOperation]. */
    val identifierToOperation : Map<VSphereClientOperationID, VSphereClientOperation> = operations.map { it.uniqueIdentifier to it }.toMap()

    /**
     * With no operations, runOperations returns an empty map at once without reading credentials.
     */
    constructor() : this(emptySet())

    /** Runs the operations due in this collection and returns their results keyed by unique identifier. */
    @Deprecated(message = "Replaced due to VMware inclusive terminology", replaceWith = ReplaceWith("runOperations"))
    fun executeOperations(adapterInstanceResourceConfig : ResourceConfig,
                          collectionCount               : Int,
                          shouldCollectExternalRelationships : Boolean) : Map<String, List<ObjectContent>> {

        // Pure delegation, so both names behave identically.
        return runOperations(adapterInstanceResourceConfig, collectionCount, shouldCollectExternalRelationships)
    }

    /** Runs the operations due in this collection and returns their results keyed by unique identifier. */
    fun runOperations(adapterInstanceResourceConfig : ResourceConfig,
                      collectionCount               : Int,
                      shouldCollectExternalRelationships : Boolean) : Map<String, List<ObjectContent>> {

        // Checked before the logger or any credentials are touched, so an empty configuration does
        // no work.
        if (identifierToOperation.isEmpty())
            return emptyMap()

        val adapterLoggerFactory = ManagementPackConstants.adapterLoggerFactory(adapterInstanceResourceConfig)
        val logger  = adapterLoggerFactory.getLogger(this.javaClass)

        val operationsToRun = identifierToOperation.values
            .filter {operation ->
                val cadence = operation.cadence
                // Exhaustive over the sealed Cadence. For EveryNCollections(3), collections 1, 3,
                // 6 and 9 run the operation and 2, 4 and 5 do not; collection 1 runs it whatever N
                // is. ExternalRelationshipsCollection runs only when the caller asks for external
                // relationships.
                val result  =  when (cadence) {
                                   is VSphereClientOperation.Cadence.EveryNCollections              -> collectionCount == 1 || collectionCount % cadence.value == 0
                                   is VSphereClientOperation.Cadence.ExternalRelationshipsCollection -> shouldCollectExternalRelationships
                               }

                logger.debug("We will ${if (result) "" else "not "}attempt to invoke operation with unique identifier ${operation.uniqueIdentifier}")

                result
            }

        // No client is created, and so no login is made, when nothing is due this cycle.
        if (operationsToRun.isEmpty())
            return emptyMap()

        // A failure that getClient raises as this class's Exception, such as missing credentials,
        // turns into an empty result rather than failing the whole collection; others propagate.
        val vSphereClient =
            try { getClient(iVSphereClientFactory, adapterLoggerFactory, adapterInstanceResourceConfig) }
            catch (e : Exception) {
                logger.debug("Not attempting execution of vSphereClientConfiguration, due to the following exception: ${e.message}")
                return emptyMap()
            }


        // use closes the client after all due operations finish, including when an unexpected
        // exception escapes the mapping.
        vSphereClient.use {
            return operationsToRun.mapNotNull {operationToRun ->
                       logger.info("Attempting to invoke vSphereClient function with unique identifier ${operationToRun.uniqueIdentifier}")

                       val vsphereClientValue =
                           try { operationToRun.function.invoke(vSphereClient) }
                           catch (e: kotlin.Exception) {
                               // These three failures are logged and the operation is skipped so
                               // the others still run; any other exception ends the whole batch
                               // and propagates to the caller.
                               when (e) {
                                   is RuntimeFaultFaultMsg,
                                   is InvalidPropertyFaultMsg,
                                   is NullPointerException -> {
                                       logger.warn("Encountered a ${e.javaClass.simpleName} exception when invoking vSphereClient function with key ${operationToRun.uniqueIdentifier}", e)
                                       null
                                   }
                                   else                     -> throw e
                               }
                           }

                       // A null from the function or from a caught failure leaves no key in the
                       // map, so callers see the identifier as absent rather than as an empty
                       // list.
                       if (vsphereClientValue == null)
                           null
                       else {
                           logger.info("Returned ${vsphereClientValue.size} results from the vSphereClient function with unique identifier ${operationToRun.uniqueIdentifier}")
                           operationToRun.uniqueIdentifier to vsphereClientValue
                       }
                   }.toMap()
        }
    }

    /**
     * The three keys name the adapter instance credential fields that getClient reads.
     */
    companion object {
        const val VSPHERE_CLIENT_HOST_KEY     = "vsphere_client_host"
        const val VSPHERE_CLIENT_USER_KEY     = "vsphere_client_user"
        const val VSPHERE_CLIENT_PASSWORD_KEY = "vsphere_client_password"

        const val MISSING_REQUIRED_FIELDS_EXCEPTION_MESSAGE  = "One (or more) of the required fields was blank"

        /**
         * Builds a client from the adapter instance's credentials. Missing or blank fields and the
         * listed connection faults are raised as this class's Exception, which runOperations turns
         * into an empty result; any other Throwable passes through unchanged.
         */
        fun getClient(iVSphereClientFactory : IVSphereClientFactory, adapterLoggerFactory: AdapterLoggerFactory, adapterInstanceResourceConfig: ResourceConfig) : IVSphereClient {
            val credentialProperties =
                IdentifierCredentialProperties(ManagementPackConstants.adapterLoggerFactory(adapterInstanceResourceConfig), adapterInstanceResourceConfig)

            // Missing credentials become empty strings, so the single blank check below rejects
            // absent and blank values alike.
            val host          = credentialProperties.getCredential(VSPHERE_CLIENT_HOST_KEY)     ?: ""
            val user          = credentialProperties.getCredential(VSPHERE_CLIENT_USER_KEY)     ?: ""
            val password      = credentialProperties.getCredential(VSPHERE_CLIENT_PASSWORD_KEY) ?: ""

            if (host.isBlank() || user.isBlank() || password.isBlank())
                throw Exception(MISSING_REQUIRED_FIELDS_EXCEPTION_MESSAGE)

            try {
                return iVSphereClientFactory.getClient(adapterLoggerFactory, host, user, password)
            } catch (e: Throwable) {
                // The wrapped exception keeps the original as its cause and reuses its message,
                // falling back to a generated one naming the fault type when the message is null.
                when (e) {
                    is RuntimeFaultFaultMsg,
                    is InvalidLocaleFaultMsg,
                    is InvalidLoginFaultMsg,
                    is ClientTransportException,
                    is SocketException           -> throw Exception(e.message ?: "A ${e.javaClass.simpleName} exception was encountered while instantiating an instance of vSphereClient", e)

                    else                         -> throw e
                }
            }
        }
    }


    /**
     * Seam for creating the client; a different implementation can be assigned to
     * iVSphereClientFactory to supply another IVSphereClient.
     */
    interface IVSphereClientFactory {
        @Throws(RuntimeFaultFaultMsg::class, InvalidLocaleFaultMsg::class, InvalidLoginFaultMsg::class)
        fun getClient(adapterLoggerFactory : AdapterLoggerFactory, host : String, user: String, password: String): IVSphereClient
    }

    // Default factory that creates a real vSphereClient
    class VSphereClientFactory : IVSphereClientFactory {
        override fun getClient(adapterLoggerFactory : AdapterLoggerFactory, host : String, user: String, password: String) : IVSphereClient {
            return vSphereClient(adapterLoggerFactory, host, user, password)
        }
    }

    /**
     *  Raised by [Companion.getClient] when no client can be created; [runOperations] catches it.
     */
    class Exception(override val message: String, override val cause: Throwable?) : kotlin.Exception(message) {
        /**
         * Shortcut with no cause, used for the missing-fields case.
         */
        constructor(message: String) : this(message, null)
    }


}
