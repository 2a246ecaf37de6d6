/*
 * Turns samples into a least-squares model for a Levenberg–Marquardt fit: addPoints expands each x
 * into six features (x, x², x³, floor x, log10|x|, √x) and records y as the target. value() gives,
 * per row, the coefficient-weighted sum of those features plus a constant. Since that is linear in
 * the seven coefficients, jacobian and jacobian2 both build the plain feature matrix with an added
 * column of ones, whatever variables are passed.
 */
package ai.ixnevio.core.learn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.analysis.DifferentiableMultivariateVectorFunction;
import org.apache.commons.math3.analysis.MultivariateMatrixFunction;

public class NumericEquation implements DifferentiableMultivariateVectorFunction , Serializable {
	private static final long serialVersionUID = 7072187082052755854L;
    /**
     * Indexes 0–5 select both a feature in a row of x and its coefficient; CONST (6) is the
     * coefficient of the constant term only.
     */
    public static final int IDENTITY = 0;
	public static final int SQUARE = 1;
	public static final int CUBE = 2;
	public static final int FLOOR = 3;
	public static final int LOG10 = 4;
	public static final int SQRT = 5;
	public static final int CONST = 6;
    private final List<Double[]> x;
	private final List<Double> y;
	private boolean excludeLogN = false;
	private boolean excludeSqrt = false;

	public NumericEquation() {
		x = new ArrayList<>();
		y = new ArrayList<>();
	}

    public void addPoints(double[][] po) {
        for (double[] p : po) {
            addPoint(p[0], p[1]);
        }

        // A single zero x sets excludeLogN, and LOG10 is then zeroed for the first po.length rows,
        // which also fills the null addPoint left for that point; a zero column leaves that
        // coefficient without effect on value(). The SQRT pass below does the same for negative x.
        if (this.excludeLogN) {
            for (int i = 0; i < po.length; i++) {
                this.x.get(i)[LOG10] = 0d;
            }
        }

		if (this.excludeSqrt) {
			for (int i = 0; i < po.length; i++) {
				this.x.get(i)[SQRT] = 0d;
			}
		}
    }

	private void addPoint(double xNum, double yNum) {
		// Example: x = -2.5 gives -2.5, 6.25, -15.625, -3 and log10 2.5, and leaves SQRT null
		// while setting excludeSqrt.
		Double[] xArgs = new Double[6];
		xArgs[IDENTITY] = xNum;
		xArgs[SQUARE] = xNum * xNum;
		xArgs[CUBE] = xArgs[SQUARE] * xNum;
		xArgs[FLOOR] = Math.floor(xNum);

		if (xNum == 0) {
			this.excludeLogN = true;
		} else {
			xArgs[LOG10] = Math.log10(Math.abs(xNum));
		}

		if (xNum < 0) {
			this.excludeSqrt = true;
		} else {
			xArgs[SQRT] = Math.sqrt(xNum);
		}

		x.add(xArgs);
        y.add(yNum);
	}

	public double[] initialSolution() {
		// identity, square, cube, floor, log10, sqrt, constant
		return new double[]{1, 1, 1, 1, 1, 1, 1};
	}

	public double[] calculateTarget() {
		double[] target = new double[y.size()];
		for (int i=0; i<y.size(); i++) {
			target[i] = y.get(i);
		}

		return target;
	}

	private double[][] jacobian2(double[] variables) {
		double[][] jacobian = new double[x.size()][7];
		for (int i=0; i<jacobian.length; i++) {
			for(int j=0; j<6; j++)   {
				jacobian[i][j] = this.x.get(i)[j];
			}

			jacobian[i][CONST] = 1;
		}

		return jacobian;
	}

	private double[][] jacobian(double[] variables) {
		double[][] jacobian = new double[x.size()][7];
		for (int i=0; i<jacobian.length; i++) {
			for(int j=0; j<6; j++)   {
				jacobian[i][j] = this.x.get(i)[j];
			}

			jacobian[i][CONST] = 1;
		}

		return jacobian;
	}

	@Override
	public double[] value(double[] variables) {
		double[] values = new double[x.size()];
		for (int i=0; i<values.length; i++) {
			for(int j=0; j<6; j++)   {
				values[i] += variables[j] * this.x.get(i)[j];
			}

			values[i] += variables[CONST];
		}

		return values;
	}

	@Override
	public MultivariateMatrixFunction jacobian() {
		return this::jacobian;
	}

	public MultivariateMatrixFunction jacobian1(int i) {
		MultivariateMatrixFunction matrixFunction = this::jacobian2;
		return i > 5 ? this::jacobian : matrixFunction;
	}

}
