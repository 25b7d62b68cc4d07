/*
 * Empty abstract link that places SequencesKt under ListHelpers; it declares no members.
 */
package app.sequence;

import lists.ListHelpers;

public abstract class SequenceBase extends ListHelpers {
}
