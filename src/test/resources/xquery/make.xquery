<made>{1 + 1}</made>
