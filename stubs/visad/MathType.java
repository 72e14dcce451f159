/* Stand-in for VisAD's visad.MathType (VisAD is served by no registry). */
package visad;

public abstract class MathType {
}
