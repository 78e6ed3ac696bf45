package contracts;

/**
 * The list of notes and marks that the notes tab shows.
 */
public interface NotesMarksSource {
}
