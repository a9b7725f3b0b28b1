/*
 * Declares no members of its own and is a ProtocolBase.ProtocolCallback under a separate name.
 */
package unnamed;

public interface SummaryListener extends ProtocolBase.ProtocolCallback {}
