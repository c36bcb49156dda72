/*
 * What a point-of-sale request asks for on its ticket: the status of the request (sale when it
 * gave none) and the ticket it acts on.
 */
package engine.operation

import catalog.Ticket
import groovy.transform.ToString

@ToString(excludes = 'ticket', includeNames = true)
class Operation {
    String status
    Ticket ticket

    static Operation makeOperationFromStatus(String status) {
        return new Operation(status: status)
    }
}
