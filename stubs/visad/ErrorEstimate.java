/* Stand-in for VisAD's visad.ErrorEstimate (VisAD is served by no registry): only passed as null here. */
package visad;

public class ErrorEstimate {
}
