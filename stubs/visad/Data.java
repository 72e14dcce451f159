/* Stand-in for VisAD's visad.Data (VisAD is served by no registry): what a field or a value is. */
package visad;

public interface Data {
}
