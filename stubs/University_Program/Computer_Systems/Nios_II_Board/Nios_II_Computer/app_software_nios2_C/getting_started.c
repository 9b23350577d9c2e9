/* Sample program (stand-in data): counts up in a global variable. */
int counter;

int main(void)
{
    while (1)
        counter++;
    return 0;
}
