/* Sample program (stand-in data): prints a greeting through semihosting. */
#include <stdio.h>

int main(void)
{
    printf("Hello from the ARM A9 Computer\n");
    return 0;
}
